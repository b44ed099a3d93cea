// One pass of the circle blur: blurs along (xMutiplier, yMutiplier), more the farther outside the circle.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float centerX;
uniform float centerY;
uniform float radius;
uniform int xMutiplier;
uniform int yMutiplier;
void main() {
  float d = distance(textureCoordinate, vec2(centerX, centerY));
  float amount = smoothstep(radius, radius * 1.6 + 0.05, d);
  vec2 dir = vec2(float(xMutiplier), float(yMutiplier)) * 0.006 * amount;
  vec4 sum = vec4(0.0);
  for (int i = -3; i <= 3; i++) {
    sum += texture2D(inputImageTexture, textureCoordinate + dir * float(i));
  }
  gl_FragColor = sum / 7.0;
}
