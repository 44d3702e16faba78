// Dual-Kawase upsample: four taps a texel out on the axes (weight 1) and four
// half a texel out on the diagonals (weight 2).
#ifdef GL_ES
precision mediump float;
#endif

varying vec2 v_texCoords;

uniform sampler2D u_texture;
uniform vec2 u_half;   // half a source texel, uv

void main() {
    vec2 uv = v_texCoords;
    vec2 h = u_half;
    vec4 sum = texture2D(u_texture, uv + vec2(-2.0 * h.x, 0.0));
    sum += texture2D(u_texture, uv + vec2(2.0 * h.x, 0.0));
    sum += texture2D(u_texture, uv + vec2(0.0, -2.0 * h.y));
    sum += texture2D(u_texture, uv + vec2(0.0, 2.0 * h.y));
    sum += texture2D(u_texture, uv + vec2(-h.x, h.y)) * 2.0;
    sum += texture2D(u_texture, uv + vec2(h.x, h.y)) * 2.0;
    sum += texture2D(u_texture, uv + vec2(h.x, -h.y)) * 2.0;
    sum += texture2D(u_texture, uv + vec2(-h.x, -h.y)) * 2.0;
    gl_FragColor = vec4(sum.rgb / 12.0, 1.0);
}
