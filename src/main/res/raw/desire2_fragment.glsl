// Desire 2: a strong magenta tone, more saturated.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform sampler2D inputImageTexture3;
void main() {
  vec4 color = texture2D(inputImageTexture, textureCoordinate);
  vec3 tint = (texture2D(inputImageTexture2, textureCoordinate).rgb + texture2D(inputImageTexture3, textureCoordinate).rgb) / 2.0;
  vec3 rgb = (color.rgb - 0.5) * 1.1 + 0.5;
  rgb = mix(vec3(dot(rgb, vec3(0.299, 0.587, 0.114))), rgb, 1.3);
  rgb = mix(rgb, rgb * vec3(1.1, 0.92, 1.02), 1.0);
  rgb = mix(rgb, rgb * tint, 0.2);
  gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);
}
