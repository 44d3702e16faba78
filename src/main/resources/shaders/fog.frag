// Drifting fog in the margins beside the scene, drawn over the whole screen.
// Only sides flagged in u_sides get fog; the scene rect itself is left alone.
#ifdef GL_ES
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
#endif

varying vec4 v_color;
varying vec2 v_texCoords;

uniform sampler2D u_texture;  // the scene target
uniform vec4 u_scene;         // scene rect in back-buffer px, y up: x, y, width, height
uniform vec4 u_sides;         // fog on the left, right, top, bottom (0/1)
uniform float u_unit;         // back-buffer px per scene px
uniform float u_time;         // seconds of fog time
uniform float u_amount;       // fade in/out, 0..1

const vec3 FOG = vec3(0.62, 0.66, 0.74);

float hash(vec2 c) {
    return fract(sin(dot(c, vec2(127.1, 311.7))) * 43758.5453);
}

float noise(vec2 x) {
    vec2 i = floor(x);
    vec2 f = fract(x);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), f.x),
               mix(hash(i + vec2(0.0, 1.0)), hash(i + vec2(1.0, 1.0)), f.x), f.y);
}

void main() {
    vec2 fc = gl_FragCoord.xy;
    // How far outside the scene rect, in scene px: left/below and right/above.
    vec2 lo = (u_scene.xy - fc) / u_unit;
    vec2 hi = (fc - u_scene.xy - u_scene.zw) / u_unit;
    float side = max(max(u_sides.x * step(0.0, lo.x), u_sides.y * step(0.0, hi.x)),
                     max(u_sides.z * step(0.0, hi.y), u_sides.w * step(0.0, lo.y)));
    if (side <= 0.0) discard;
    float dist = max(max(lo.x, hi.x), max(lo.y, hi.y));

    // Two noise layers drifting apart, on the scene's pixel grid.
    vec2 sp = floor((fc - u_scene.xy) / u_unit);
    float n = 0.6 * noise(sp / 48.0 + vec2(u_time * 0.05, u_time * 0.017))
            + 0.4 * noise(sp / 19.0 - vec2(u_time * 0.08, -u_time * 0.03));
    float density = smoothstep(0.25, 0.85, n) * (0.45 + 0.55 * exp(-dist / 90.0));

    // Near the scene the fog picks up the colour of the closest scene edge.
    // The rect's top is v = 1; its bottom is taken as v = 0.
    vec2 edge = clamp(fc, u_scene.xy, u_scene.xy + u_scene.zw);
    vec3 spill = texture2D(u_texture, (edge - u_scene.xy) / u_scene.zw).rgb;
    vec3 color = FOG * 0.5 + spill * exp(-dist / 24.0);

    gl_FragColor = vec4(color, u_amount * density * v_color.a);
}
