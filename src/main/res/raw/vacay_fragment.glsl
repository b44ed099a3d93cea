// Vacay: bright, warm and saturated.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform sampler2D inputImageTexture3;
void main() {
  vec4 color = texture2D(inputImageTexture, textureCoordinate);
  vec3 tint = (texture2D(inputImageTexture2, textureCoordinate).rgb + texture2D(inputImageTexture3, textureCoordinate).rgb) / 2.0;
  vec3 rgb = mix(vec3(dot(color.rgb, vec3(0.299, 0.587, 0.114))), color.rgb, 1.25) * vec3(1.08, 1.04, 0.95) + 0.03;
  rgb = mix(rgb, rgb * tint, 0.15);
  gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);
}
