// Cam: strong contrast and a dark vignette.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform sampler2D inputImageTexture3;
uniform sampler2D inputImageTexture4;
uniform sampler2D inputImageTexture5;
uniform sampler2D inputImageTexture6;
void main() {
  vec4 color = texture2D(inputImageTexture, textureCoordinate);
  vec3 tint = (texture2D(inputImageTexture2, textureCoordinate).rgb + texture2D(inputImageTexture3, textureCoordinate).rgb + texture2D(inputImageTexture4, textureCoordinate).rgb + texture2D(inputImageTexture5, textureCoordinate).rgb + texture2D(inputImageTexture6, textureCoordinate).rgb) / 5.0;
  vec3 rgb = (color.rgb - 0.5) * 1.3 + 0.5;
  float d = distance(textureCoordinate, vec2(0.5));
  rgb *= 1.0 - smoothstep(0.35, 0.8, d) * 0.6;
  rgb = mix(rgb, rgb * tint, 0.1);
  gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);
}
