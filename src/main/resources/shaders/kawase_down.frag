// Dual-Kawase downsample: the centre plus four diagonal taps half a source texel out.
#ifdef GL_ES
precision mediump float;
#endif

varying vec2 v_texCoords;

uniform sampler2D u_texture;
uniform vec2 u_half;   // half a source texel, uv

void main() {
    vec2 uv = v_texCoords;
    vec4 sum = texture2D(u_texture, uv) * 4.0;
    sum += texture2D(u_texture, uv - u_half);
    sum += texture2D(u_texture, uv + u_half);
    sum += texture2D(u_texture, uv + vec2(u_half.x, -u_half.y));
    sum += texture2D(u_texture, uv - vec2(u_half.x, -u_half.y));
    gl_FragColor = vec4(sum.rgb / 8.0, 1.0);
}
