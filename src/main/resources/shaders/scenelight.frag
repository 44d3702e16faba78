// Lights the floor and decal bands: lightmap graded through the floor's level
// curve, plus ambient, floor-tinted bounce and fog light at fogged edges, with
// a soft contact shadow around low furniture.
#ifdef GL_ES
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
#endif

varying vec4 v_color;
varying vec2 v_texCoords;

uniform sampler2D u_texture;    // the band, at target resolution
uniform sampler2D u_light;      // lightmap (written at half scale)
uniform sampler2D u_bounce;     // wide blur of the lightmap
uniform sampler2D u_furniture;  // red where a tile holds low furniture, 4 texels per tile
uniform vec2 u_view;            // target height in px, target px per scene px
uniform vec2 u_screen;          // lightmap size = scene size, scene px
uniform vec2 u_scroll;          // map pixel under scene pixel (0,0)
uniform vec2 u_lightShift;      // lightmap offset against the scene, below one texel
uniform vec2 u_mapTiles;        // map size in tiles
uniform vec3 u_ambient;         // light everywhere
uniform vec4 u_edge;            // fog beside the left, right, top, bottom edge (0/1)
uniform vec3 u_edgeArea;        // play width, play height, reach of the edge light, scene px
uniform vec3 u_bounceGain;      // bounce tint from the floor colour
uniform float u_curveF[8];      // brightness of darkness levels 0..7
uniform float u_debug;          // 1 shows the light instead of the lit colour

const float TILE = 16.0;
const float LIGHT_SCALE = 2.0;                  // lights are written at half strength
const float CONTACT = 0.35;                     // darkening at furniture footprints
const vec3 FOG_LIGHT = vec3(0.22, 0.23, 0.26);  // fog light at a fogged edge

// Piecewise-linear lookup of the level curve; v = 1 is level 7.
float grade(float v) {
    float lv = clamp(v, 0.0, 1.0) * 7.0;
    float b = u_curveF[0];
    for (int i = 0; i < 7; i++) {
        b += (u_curveF[i + 1] - u_curveF[i]) * clamp(lv - float(i), 0.0, 1.0);
    }
    return b;
}

// 1 at a fogged edge of the play area, fading to 0 over the reach.
float edgeGlow(vec2 p) {
    vec4 d = max(vec4(p.x, u_edgeArea.x - p.x, p.y, u_edgeArea.y - p.y), 0.0);
    vec4 f = clamp(1.0 - d / u_edgeArea.z, 0.0, 1.0);
    f = f * f * u_edge;
    return max(max(f.x, f.y), max(f.z, f.w));
}

void main() {
    vec4 tex = texture2D(u_texture, v_texCoords) * v_color;
    // Scene position, y down, in scene px.
    vec2 p = vec2(gl_FragCoord.x, u_view.x - gl_FragCoord.y) / u_view.y;
    vec2 luv = (p + u_lightShift) / u_screen;

    vec3 direct = texture2D(u_light, luv).rgb * LIGHT_SCALE + FOG_LIGHT * edgeGlow(p);
    float v = max(direct.r, max(direct.g, direct.b));
    vec3 hue = (direct + 0.001) / (v + 0.001);
    vec3 light = hue * grade(v) + u_ambient
            + texture2D(u_bounce, luv).rgb * LIGHT_SCALE * u_bounceGain;

    float furn = texture2D(u_furniture, (p + u_scroll) / (u_mapTiles * TILE)).r;
    light *= 1.0 - CONTACT * furn;

    gl_FragColor = vec4(mix(tex.rgb * light, light, u_debug), tex.a);
}
