// Lights one sprite from the lightmap at its packed sample point (walls and
// props may slide the point along their face, actors toward their own
// pixels), shades its bevel from the shape map, and draws cue rects.
#ifdef GL_ES
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
#endif

varying vec2 v_texCoords;
varying vec2 v_scene;
varying vec2 v_sample;
varying float v_class;
varying float v_along;
varying float v_alpha;

uniform sampler2D u_texture;
uniform sampler2D u_light;     // lightmap (written at half scale)
uniform sampler2D u_bounce;    // wide blur of the lightmap
uniform sampler2D u_shape;     // RG bevel normal, B edge depth / 16 px, A thick part; or flat 1x1
uniform vec2 u_lightShift;     // lightmap offset against the scene, below one texel
uniform vec2 u_screen;         // lightmap size = scene size, scene px
uniform float u_lit;           // 0: lighting off, draw sprites as they are
uniform vec3 u_ambient;
uniform vec3 u_bounceGain;     // bounce tint from the floor colour
uniform vec3 u_capColor;       // wall-top colour (negative when unknown)
uniform float u_structFloor;   // least brightness of walls, props and low furniture
uniform float u_curveF[8];     // brightness of darkness levels 0..7
uniform float u_actorPixel;    // 0: actors lit at their sample point, 1: per pixel
uniform float u_wallSoft;      // 0: structures lit at their sample point, 1: along their face
uniform float u_debug;         // 1 shows the class colours
uniform vec3 u_cueColor;
uniform vec3 u_shapeLight;     // bevel relief, rim light, rim width in depth units
uniform vec4 u_edge;           // fog beside the left, right, top, bottom edge (0/1)
uniform vec3 u_edgeArea;       // play width, play height, reach of the edge light, scene px
uniform float u_dangerBody;    // least brightness of the player and people

const float LIGHT_SCALE = 2.0;                  // lights are written at half strength
const vec3 FOG_LIGHT = vec3(0.22, 0.23, 0.26);  // fog light at a fogged edge

float grade(float v) {
    float lv = clamp(v, 0.0, 1.0) * 7.0;
    float b = u_curveF[0];
    for (int i = 0; i < 7; i++) {
        b += (u_curveF[i + 1] - u_curveF[i]) * clamp(lv - float(i), 0.0, 1.0);
    }
    return b;
}

float edgeGlow(vec2 p) {
    vec4 d = max(vec4(p.x, u_edgeArea.x - p.x, p.y, u_edgeArea.y - p.y), 0.0);
    vec4 f = clamp(1.0 - d / u_edgeArea.z, 0.0, 1.0);
    f = f * f * u_edge;
    return max(max(f.x, f.y), max(f.z, f.w));
}

vec3 lightAt(vec2 q) {
    return texture2D(u_light, (q + u_lightShift) / u_screen).rgb * LIGHT_SCALE;
}

float luma(vec3 c) {
    return dot(c, vec3(0.299, 0.587, 0.114));
}

vec3 classColor(float cls) {
    if (cls == 1.0) return vec3(0.3, 0.5, 1.0);   // wall
    if (cls == 2.0) return vec3(0.3, 1.0, 0.4);   // prop
    if (cls == 3.0) return vec3(1.0, 0.8, 0.2);   // actor
    if (cls == 4.0) return vec3(0.2, 0.9, 0.9);   // low
    if (cls == 5.0) return vec3(1.0, 0.3, 0.8);   // player, person
    return vec3(0.6);
}

void main() {
    vec4 tex = texture2D(u_texture, v_texCoords);
    float cls = floor(v_class + 0.5);
    if (cls == 6.0) {
        // Cue rect: flat cue colour, its alpha carries the strength.
        gl_FragColor = vec4(u_cueColor, tex.a * v_alpha);
        return;
    }
    tex.a *= v_alpha;
    if (u_lit < 0.5) {
        gl_FragColor = mix(tex, vec4(classColor(cls), tex.a), u_debug);
        return;
    }
    bool structure = cls == 1.0 || cls == 2.0 || cls == 4.0;
    bool actor = cls == 3.0 || cls == 5.0;
    vec2 p = v_scene;
    vec2 s = v_sample;

    // Where the light is read.
    vec2 q = p;                           // plain white sprites: their own pixel
    if (actor) {
        q = mix(s, p, u_actorPixel);
    } else if (structure) {
        float along = floor(v_along + 0.5);
        vec2 face = along == 0.0 ? p
                : along == 1.0 ? vec2(p.x, s.y)
                : along == 3.0 ? vec2(s.x, p.y)
                : s;
        q = mix(s, face, u_wallSoft);
    }
    vec3 direct = lightAt(q) + FOG_LIGHT * edgeGlow(p);

    // Direction toward the light, from the lightmap's slope; about unit length
    // where the light has a clear direction, near zero where it is flat.
    vec2 e = vec2(2.0, 0.0);
    vec2 g = vec2(luma(lightAt(q + e.xy)) - luma(lightAt(q - e.xy)),
                  luma(lightAt(q + e.yx)) - luma(lightAt(q - e.yx)));
    vec2 dir = g / (length(g) + 0.01);

    // Bevel: thick parts facing the light are lifted, the far side dimmed,
    // and the rim on the lit side catches extra light.
    vec4 shape = texture2D(u_shape, v_texCoords);
    float facing = dot(shape.rg * 2.0 - 1.0, dir);
    float rim = 1.0 - smoothstep(0.0, u_shapeLight.z, shape.b);
    float relief = 1.0 + shape.a * (u_shapeLight.x * facing
            + u_shapeLight.y * rim * max(facing, 0.0));

    float v = max(direct.r, max(direct.g, direct.b));
    float bright = grade(v) * max(relief, 0.0);
    if (structure) bright = max(bright, u_structFloor);
    if (cls == 5.0) bright = max(bright, u_dangerBody);
    vec3 light = (direct + 0.001) / (v + 0.001) * bright + u_ambient
            + texture2D(u_bounce, (q + u_lightShift) / u_screen).rgb * LIGHT_SCALE * u_bounceGain;

    vec3 color = tex.rgb * light;
    // Wall tops keep their own colour: they face away from every light.
    if (cls == 1.0 && all(lessThan(abs(tex.rgb - u_capColor), vec3(1.5 / 255.0)))) {
        color = tex.rgb;
    }
    gl_FragColor = vec4(mix(color, classColor(cls) * bright, u_debug), tex.a);
}
