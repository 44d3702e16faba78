// Per-sprite lighting for the OBJECTS, ACTORS and OVERHANG bands. The vertex
// colour is not a tint: SceneCompositor.pack stores the light sample point in
// R, G and the high bits of B, the class in B / 32 and the orientation in B % 4.
attribute vec4 a_position;
attribute vec4 a_color;
attribute vec2 a_texCoord0;

uniform mat4 u_projTrans;

varying vec2 v_texCoords;
varying vec2 v_scene;    // this vertex, scene px (y down)
varying vec2 v_sample;   // light sample point, scene px
varying float v_class;   // 1 wall, 2 prop, 3 actor, 4 low, 5 player/person, 6 cue rect, 7 plain white
varying float v_along;   // 0 both axes, 1 along x, 2 flat, 3 along y
varying float v_alpha;   // vertex alpha; cue strength, 0 hides the sprite

void main() {
    vec4 c = floor(a_color * 255.0 + 0.5);
    float high = mod(floor(c.b / 4.0), 8.0);   // bit 1: x >= 256, bit 0: y >= 256
    v_sample = vec2(c.r + 256.0 * floor(high / 2.0), c.g + 256.0 * mod(high, 2.0));
    v_class = floor(c.b / 32.0);
    v_along = mod(c.b, 4.0);
    // SpriteBatch packs alpha 255 as 254; undo that.
    v_alpha = min(a_color.a * (255.0 / 254.0), 1.0);
    v_scene = a_position.xy;
    v_texCoords = a_texCoord0;
    gl_Position = u_projTrans * a_position;
}
