// Circle blur shown while adjusting: blurs outside the circle and veils it by visibility.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float centerX;
uniform float centerY;
uniform float radius;
uniform float visibility;
void main() {
  float d = distance(textureCoordinate, vec2(centerX, centerY));
  float amount = smoothstep(radius, radius * 1.6 + 0.05, d);
  vec2 off = vec2(0.008) * amount;
  vec4 blurred = (texture2D(inputImageTexture, textureCoordinate + vec2(off.x, 0.0))
      + texture2D(inputImageTexture, textureCoordinate - vec2(off.x, 0.0))
      + texture2D(inputImageTexture, textureCoordinate + vec2(0.0, off.y))
      + texture2D(inputImageTexture, textureCoordinate - vec2(0.0, off.y))) * 0.25;
  // While the user adjusts the area, the blurred part is veiled in white by visibility.
  gl_FragColor = mix(blurred, vec4(1.0), 0.5 * amount * visibility);
}
