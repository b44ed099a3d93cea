// Desire: a pink tone with more contrast.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform sampler2D inputImageTexture3;
uniform sampler2D inputImageTexture4;
void main() {
  vec4 color = texture2D(inputImageTexture, textureCoordinate);
  vec3 tint = (texture2D(inputImageTexture2, textureCoordinate).rgb + texture2D(inputImageTexture3, textureCoordinate).rgb + texture2D(inputImageTexture4, textureCoordinate).rgb) / 3.0;
  vec3 rgb = (color.rgb - 0.5) * 1.15 + 0.5;
  rgb = mix(vec3(dot(rgb, vec3(0.299, 0.587, 0.114))), rgb, 1.1);
  rgb = mix(rgb, rgb * vec3(1.1, 0.92, 1.02), 0.8);
  rgb = mix(rgb, rgb * tint, 0.2);
  gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);
}
