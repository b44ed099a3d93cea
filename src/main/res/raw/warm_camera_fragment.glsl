// Warm: more red and yellow, less blue; its lookup images tint lightly.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform sampler2D inputImageTexture3;
uniform sampler2D inputImageTexture4;
void main() {
  vec4 color = texture2D(inputImageTexture, textureCoordinate);
  vec3 tint = (texture2D(inputImageTexture2, textureCoordinate).rgb + texture2D(inputImageTexture3, textureCoordinate).rgb + texture2D(inputImageTexture4, textureCoordinate).rgb) / 3.0;
  vec3 rgb = color.rgb * vec3(1.12, 1.04, 0.85);
  rgb = mix(rgb, rgb * tint, 0.15);
  gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);
}
