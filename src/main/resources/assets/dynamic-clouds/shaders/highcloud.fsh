#version 430 core
// Cirrus wisps: the shared value noise stretched along x, gated by the region band like the
// volume layers, fading out between FadeStart and FadeEnd from CamCenter.
in vec2 worldXZ;
out vec4 fragColor;

uniform vec2 CamCenter;
uniform float Footprint;
uniform float Coverage;
uniform float Stretch;
uniform float Seed;
uniform float Brightness;
uniform float Opacity;
uniform vec3 SunColor;
uniform vec3 AmbientColor;
uniform float FadeStart;
uniform float FadeEnd;
uniform float RegionScale;
uniform float CirrusBandLo;
uniform float CirrusBandHi;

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
    if (RegionScale > 0.0) {
        float r = region(worldXZ, RegionScale);
        if (r < CirrusBandLo || r > CirrusBandHi) discard;
    }
    int seed = int(Seed) + 31;
    vec2 q = vec2(worldXZ.x / Stretch, worldXZ.y) / Footprint;
    float f = (fbm(q, seed) - 0.5) * 2.2 + 0.5;
    // Fine streaks drawn out further along x.
    float streak = noise2(vec2(q.x * 2.0, q.y * 12.0), seed + 3);
    float t = 1.0 - Coverage;
    float a = smoothstep(t, t + 0.3, f * 0.8 + streak * 0.2 + 0.1);
    a *= 1.0 - smoothstep(FadeStart, FadeEnd, length(worldXZ - CamCenter));
    if (a < 0.004) discard;
    vec3 col = mix(AmbientColor, SunColor, 0.75 + 0.25 * streak) * Brightness;
    fragColor = vec4(col, a * Opacity);
}
