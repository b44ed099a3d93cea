// The blur passes draw the full quad; the texture coordinate follows the position.
attribute vec4 aPosition;
varying vec2 textureCoordinate;
void main() {
  gl_Position = aPosition;
  textureCoordinate = aPosition.xy * 0.5 + 0.5;
}
