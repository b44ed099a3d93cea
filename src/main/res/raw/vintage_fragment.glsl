// Vintage: a faded sepia tone.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform sampler2D inputImageTexture3;
void main() {
  vec4 color = texture2D(inputImageTexture, textureCoordinate);
  vec3 tint = (texture2D(inputImageTexture2, textureCoordinate).rgb + texture2D(inputImageTexture3, textureCoordinate).rgb) / 2.0;
  vec3 rgb = color.rgb;
  float l = dot(rgb, vec3(0.299, 0.587, 0.114));
  vec3 sepia = vec3(l * 1.07, l * 0.74, l * 0.43) + 0.08;
  rgb = mix(rgb, sepia, 0.7) * mix(vec3(1.0), tint, 0.2);
  gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);
}
