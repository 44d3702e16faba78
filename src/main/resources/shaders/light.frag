// One light, drawn as a quad into the lightmap with additive blending.
// gl_FragCoord is the lightmap pixel: the light pass maps one lightmap texel
// to one scene pixel, y growing down the scene, like u_lightPx.
#ifdef GL_ES
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
#endif

uniform sampler2D u_texture;  // distance field: R,G hard distance, 16-bit over 32 px (B, the soft field, is not used here)
uniform vec2 u_scroll;        // map pixel under lightmap pixel (0,0)
uniform float u_k;            // shadow hardness: larger gives narrower penumbrae
uniform vec2 u_sdfSize;       // field size in texels, one texel per map pixel
uniform vec2 u_lightPx;       // light position, lightmap px
uniform float u_radiusPx;     // reach of the light
uniform float u_tile;         // tile size, px
uniform vec3 u_color;         // emitter colour
uniform vec2 u_dir;           // beam direction, (0,0) for an all-round light
uniform float u_cone;         // beam slope: the edge is where sideways / ahead = 1 / u_cone
uniform float u_intensity;    // strength, with flicker and fade

const float HARD_RANGE = 32.0;

// Distance from lightmap point lp to the nearest hard occluder texel, px.
float hardDist(vec2 lp) {
    vec4 t = texture2D(u_texture, (lp + u_scroll) / u_sdfSize);
    return (t.r + t.g / 255.0) * HARD_RANGE;
}

// Soft shadow: sphere-trace from the fragment toward the light through the
// hard field, keeping the narrowest clearance seen (k * h / t).
float shadow(vec2 p, vec2 dir, float dist) {
    // Occluders in the light's own tile (a window or fireplace set in a wall) do not shadow it.
    vec2 home = floor((u_lightPx + u_scroll) / u_tile);
    float res = 1.0;
    float t = 0.0;
    for (int i = 0; i < 64; i++) {
        vec2 q = p + dir * t;
        if (t >= dist || floor((q + u_scroll) / u_tile) == home) break;
        float h = hardDist(q) - 0.5;   // texel centre to occluder edge
        if (h <= 0.0) return 0.0;      // inside an occluder
        res = min(res, u_k * h / max(t, 1.0));
        t += max(h, 0.5);
    }
    return smoothstep(0.0, 1.0, res);
}

void main() {
    vec2 p = gl_FragCoord.xy;
    vec2 toLight = u_lightPx - p;
    float dist = length(toLight);
    // Falloff to zero at the radius.
    float fall = 1.0 - smoothstep(0.0, u_radiusPx, dist);
    if (dot(u_dir, u_dir) > 0.0) {
        // Beam: full on its axis, fading to nothing at the cone's edge.
        float ahead = -dot(toLight, u_dir);
        float aside = abs(dot(toLight, vec2(-u_dir.y, u_dir.x)));
        fall *= ahead > 0.0 ? clamp(1.0 - u_cone * aside / ahead, 0.0, 1.0) : 0.0;
    }
    if (fall <= 0.0) {
        gl_FragColor = vec4(0.0);
        return;
    }
    float lit = shadow(p, toLight / max(dist, 0.001), dist);
    gl_FragColor = vec4(u_color * (u_intensity * fall * lit), 0.0);
}
