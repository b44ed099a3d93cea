// Ink: black and white with deep blacks; the ink map tints lightly.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inkMap;
void main() {
  vec4 color = texture2D(inputImageTexture, textureCoordinate);
  vec3 ink = texture2D(inkMap, textureCoordinate).rgb;
  vec3 rgb = color.rgb;
  float l = dot(rgb, vec3(0.299, 0.587, 0.114));
  l = clamp((l - 0.5) * 1.4 + 0.5, 0.0, 1.0);
  gl_FragColor = vec4(mix(vec3(l), vec3(l) * ink, 0.1), color.a);
}
