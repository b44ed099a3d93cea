// One pass of the band (tilt-shift) blur: blurs along (xMutiplier, yMutiplier), more the farther from
// the line through the centre with slope k.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float centerX;
uniform float centerY;
uniform float radius;
uniform float k;
uniform int xMutiplier;
uniform int yMutiplier;
void main() {
  float d = abs(k * (textureCoordinate.x - centerX) - (textureCoordinate.y - centerY)) / sqrt(k * k + 1.0);
  float amount = smoothstep(radius, radius * 1.6 + 0.05, d);
  vec2 dir = vec2(float(xMutiplier), float(yMutiplier)) * 0.006 * amount;
  vec4 sum = vec4(0.0);
  for (int i = -3; i <= 3; i++) {
    sum += texture2D(inputImageTexture, textureCoordinate + dir * float(i));
  }
  gl_FragColor = sum / 7.0;
}
