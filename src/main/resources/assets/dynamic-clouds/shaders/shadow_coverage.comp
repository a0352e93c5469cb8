#version 430 core
// Top-down coverage of up to four layers (one per channel), same 2D rule as cloud_compute.comp:
// region band, coverage field and stuck clumps. Texel (i, j) covers Origin + (ij + 0.5) * TexelSize.
layout(local_size_x = 8, local_size_y = 8) in;
layout(rgba8, binding = 0) writeonly uniform image2D CoverageOut;

uniform vec2 Origin;
uniform float TexelSize;
uniform float LayerData[66];
uniform int LayerCount;
uniform float RegionScale;
uniform float LayerBandLo[6];
uniform float LayerBandHi[6];
uniform vec2 WindOffset;
uniform int StuckCount;
uniform float StuckData[128];

uint hash(int x, int y) {
    uint h = uint(x) * 374761393u + uint(y) * 668265263u;
    h = (h ^ (h >> 13u)) * 1274126177u;
    return h ^ (h >> 16u);
}
float rand(int x, int y) { return float(hash(x, y) >> 8u) * (1.0 / 16777216.0); }
float smooth01(float t) { return t * t * (3.0 - 2.0 * t); }

float noise2(vec2 p, int seed) {
    vec2 f = floor(p);
    int ix = int(f.x) + seed * 7919;
    int iz = int(f.y);
    vec2 t = p - f;
    t = vec2(smooth01(t.x), smooth01(t.y));
    float a = rand(ix, iz);
    float ab = a + (rand(ix + 1, iz) - a) * t.x;
    float c = rand(ix, iz + 1);
    float cd = c + (rand(ix + 1, iz + 1) - c) * t.x;
    return ab + (cd - ab) * t.y;
}

float region(vec2 p, float s) {
    return 0.65 * (noise2(p * s, 0) * 2.0 - 1.0) + 0.35 * (noise2(p * s * 2.03 + 17.0, 0) * 2.0 - 1.0);
}

float fbm(vec2 p, int seed) {
    float n = noise2(p, seed) * 0.5;
    n += noise2(p * 2.0, seed + 1) * 0.25;
    n += noise2(p * 4.0, seed + 2) * 0.125;
    return n * 1.1428572;
}

void main() {
    ivec2 ij = ivec2(gl_GlobalInvocationID.xy);
    vec2 p = Origin + (vec2(ij) + 0.5) * TexelSize;
    float r = RegionScale > 0.0 ? region(p, RegionScale) : 0.0;
    vec4 outv = vec4(0.0);
    for (int k = 0; k < min(LayerCount, 4); k++) {
        int o = k * 11;
        if (RegionScale > 0.0 && (r < LayerBandLo[k] || r > LayerBandHi[k])) continue;
        float cov = LayerData[o + 2];
        float inv = 1.0 / max(LayerData[o + 1], 1.0);
        vec2 q = vec2(p.x * (1.0 / max(LayerData[o + 7], 0.1)) * inv, p.y * inv);
        float f = clamp((fbm(q, k * 1013 + 17) - 0.5) * 2.2 + 0.5, 0.0, 1.0);
        // Thin edges shade less than the dense middle of a cloud.
        float c = clamp((f - (1.0 - cov)) * (1.0 / max(cov, 0.01)) * 3.0, 0.0, 1.0);
        for (int i = 0; i < StuckCount; i++) {
            float sy = StuckData[i * 4 + 1];
            vec2 d = p + WindOffset - vec2(StuckData[i * 4], StuckData[i * 4 + 2]);
            if (sy >= LayerData[o] - 1.0 && sy <= LayerData[o] + LayerData[o + 3] + 1.0
                    && dot(d, d) < StuckData[i * 4 + 3] * StuckData[i * 4 + 3]) c = 1.0;
        }
        outv[k] = c;
    }
    imageStore(CoverageOut, ij, outv);
}
