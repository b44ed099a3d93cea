// Softlight: a soft-light blend of the picture with its overlay images, a little brighter.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform sampler2D inputImageTexture3;
uniform sampler2D inputImageTexture4;
uniform sampler2D smoke;
uniform sampler2D softlight;
void main() {
  vec4 color = texture2D(inputImageTexture, textureCoordinate);
  vec3 tint = (texture2D(inputImageTexture2, textureCoordinate).rgb + texture2D(inputImageTexture3, textureCoordinate).rgb + texture2D(inputImageTexture4, textureCoordinate).rgb + texture2D(smoke, textureCoordinate).rgb + texture2D(softlight, textureCoordinate).rgb) / 5.0;
  vec3 rgb = color.rgb;
  vec3 blend = tint;
  rgb = mix(2.0 * rgb * blend + rgb * rgb * (1.0 - 2.0 * blend), sqrt(rgb) * (2.0 * blend - 1.0) + 2.0 * rgb * (1.0 - blend), step(0.5, blend));
  rgb = rgb * 1.05 + 0.02;
  gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);
}
