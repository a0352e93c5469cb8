#version 430 core
// One invocation per voxel: decides cloud/empty with the same rule as CloudNoise.java and
// appends one face (2 x vec4) per side whose neighbour is empty.
layout(local_size_x = 4, local_size_y = 4, local_size_z = 4) in;

layout(std430, binding = 0) writeonly buffer SideInfoBuffer { vec4 faces[]; };
layout(std430, binding = 1) buffer FaceCounter { uint faceCount; };

uniform ivec3 GridSize;
uniform vec3 GridOrigin;
uniform float Scale;
uniform int MaxFaces;
uniform float LayerData[66];
uniform int LayerCount;
uniform float RegionScale;
uniform float LayerBandLo[6];
uniform float LayerBandHi[6];
uniform int StuckCount;
uniform float StuckData[128];
uniform float SatMode;
uniform sampler2D SatCoverageTex;
uniform vec2 SatOrigin;
uniform float RegionHalfBlocks;
uniform float TerrainStrength;
uniform sampler2D TerrainTex;
uniform vec2 TerrainOrigin;
uniform float TerrainCell;
uniform float TerrainRes;
uniform float TerrainMargin;
uniform vec2 TerrainWind;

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

float noise3(vec3 p, int seed) {
    float fy = floor(p.y);
    float ty = smooth01(p.y - fy);
    int s = seed + int(fy) * 31;
    float a = noise2(p.xz, s);
    return a + (noise2(p.xz, s + 31) - a) * ty;
}

bool stuckHit(float base, float thick, vec3 p, vec2 wind) {
    for (int i = 0; i < StuckCount; i++) {
        float sy = StuckData[i * 4 + 1];
        if (sy < base - 1.0 || sy > base + thick + 1.0) continue;
        float dx = p.x + wind.x - StuckData[i * 4];
        float dz = p.z + wind.y - StuckData[i * 4 + 2];
        float dy = (p.y - sy) * 1.5;
        float r = StuckData[i * 4 + 3];
        if (dx * dx + dz * dz + dy * dy < r * r) return true;
    }
    return false;
}

bool fieldCloud(int k, vec3 p, float cov) {
    int o = k * 11;
    int seed = k * 1013 + 17;
    float inv = 1.0 / max(LayerData[o + 1], 1.0);
    vec2 q = vec2(p.x * (1.0 / max(LayerData[o + 7], 0.1)) * inv, p.z * inv);
    float f = clamp((fbm(q, seed) - 0.5) * 2.2 + 0.5, 0.0, 1.0);
    float t = 1.0 - cov;
    if (f <= t) return false;
    float dn = min((f - t) * (1.0 / max(cov, 0.01)), 1.0);
    float h = min(dn + LayerData[o + 4] * dn * (1.0 - dn), 1.0);
    float m = LayerData[o + 10];
    float shape = (1.0 - m) * min(1.0, dn * 4.0) + m * h;
    float bottom = LayerData[o] + LayerData[o + 6] * (noise2(q * 4.0, seed + 5) * 2.0 - 1.0);
    float e = LayerData[o + 5] * (noise3(p * 0.0833, seed + 9) * 2.0 - 1.0);
    return p.y >= bottom && p.y <= LayerData[o] + LayerData[o + 3] * shape + e;
}

float groundY(vec2 w) {
    vec2 uv = ((w - TerrainOrigin) / TerrainCell + 0.5) / TerrainRes;
    if (any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) return -1e9;
    return texture(TerrainTex, uv).r;
}

// Index of the first layer holding cloud at voxel centre p, or -1.
int cloudAt(vec3 p) {
    bool blocked = TerrainStrength > 0.0
            && p.y < groundY(p.xz + TerrainWind) + TerrainMargin * TerrainStrength;
    float r = RegionScale > 0.0 ? region(p.xz, RegionScale) : 0.0;
    for (int k = 0; k < LayerCount; k++) {
        int o = k * 11;
        if (RegionScale > 0.0 && (r < LayerBandLo[k] || r > LayerBandHi[k])) continue;
        if (stuckHit(LayerData[o], LayerData[o + 3], p, TerrainWind)) return k;
        if (blocked) continue;
        float cov = LayerData[o + 2];
        if (k == 0 && SatMode > 0.5) {
            vec2 uv = ((p.xz + TerrainWind) - SatOrigin) / (2.0 * RegionHalfBlocks);
            cov = all(greaterThanEqual(uv, vec2(0.0))) && all(lessThanEqual(uv, vec2(1.0)))
                    ? texture(SatCoverageTex, uv).r : 0.0;
        }
        if (fieldCloud(k, p, cov)) return k;
    }
    return -1;
}

const ivec3 DIRS[6] = ivec3[](ivec3(-1, 0, 0), ivec3(1, 0, 0), ivec3(0, -1, 0),
        ivec3(0, 1, 0), ivec3(0, 0, -1), ivec3(0, 0, 1));

void main() {
    ivec3 g = ivec3(gl_GlobalInvocationID);
    if (any(greaterThanEqual(g, GridSize))) return;
    vec3 c = GridOrigin + (vec3(g) + 0.5) * Scale;
    int k = cloudAt(c);
    if (k < 0) return;
    int o = k * 11;
    // Brightness times the vertical gradient (CloudNoise.gradientShade).
    float shade = LayerData[o + 9] * (1.0 - LayerData[o + 8]
            * (1.0 - clamp((c.y - LayerData[o]) / max(LayerData[o + 3], 1.0), 0.0, 1.0)));
    for (int f = 0; f < 6; f++) {
        if (cloudAt(c + vec3(DIRS[f]) * Scale) >= 0) continue;
        uint i = atomicAdd(faceCount, 1u);
        if (i < uint(MaxFaces)) {
            faces[i * 2u] = vec4(c - 0.5 * Scale, Scale);
            faces[i * 2u + 1u] = vec4(float(f), float(k), shade, 0.0);
        }
    }
}
