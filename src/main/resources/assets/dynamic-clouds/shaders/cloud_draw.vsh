#version 430 core
// One unit quad per face of SideInfoBuffer: vec4(voxel min corner, size), vec4(face, layer, shade, 0).
layout(location = 0) in vec2 Corner;

layout(std430, binding = 0) readonly buffer SideInfoBuffer { vec4 faces[]; };

uniform mat4 ProjMat;
uniform mat4 ModelViewMat;
uniform float GrowFactor;
uniform vec3 SunDir;
uniform int LayerCount;
uniform float LayerDeck[6];
uniform float LayerSun[18];
uniform float LayerAmbient[18];
uniform float LayerOpacity[6];
uniform vec3 WindOffset;
uniform sampler2D TerrainTex;
uniform vec3 TerrainOrigin;
uniform float TerrainCell;
uniform float TerrainRes;
uniform float TerrainMargin;
uniform float TerrainMaxPush;
uniform float TerrainStrength;
uniform int StuckCount;
uniform float StuckData[128];

out vec4 vColor;

void main() {
    vec4 a = faces[gl_InstanceID * 2];
    vec4 b = faces[gl_InstanceID * 2 + 1];
    int f = int(b.x);
    int axis = f >> 1;
    float side = float(f & 1);
    int k = clamp(int(b.y), 0, max(LayerCount - 1, 0));
    vec3 local = axis == 0 ? vec3(side, Corner) : axis == 1 ? vec3(Corner.x, side, Corner.y) : vec3(Corner, side);
    vec3 n = vec3(0.0);
    n[axis] = side * 2.0 - 1.0;
    // A growing field swells from 60% to full size; a fading one shrinks away.
    vec3 centre = a.xyz + 0.5 * a.w;
    vec3 pos = centre + (local - 0.5) * a.w * (0.6 + 0.4 * GrowFactor);
    if (TerrainStrength > 0.0) {
        vec2 w = centre.xz + WindOffset.xz;
        bool stuck = false;
        for (int i = 0; i < StuckCount; i++) {
            vec3 d = vec3(w.x - StuckData[i * 4], (centre.y - StuckData[i * 4 + 1]) * 1.5, w.y - StuckData[i * 4 + 2]);
            stuck = stuck || dot(d, d) < StuckData[i * 4 + 3] * StuckData[i * 4 + 3];
        }
        vec2 uv = ((w - TerrainOrigin.xz) / TerrainCell + 0.5) / TerrainRes;
        if (!stuck && all(greaterThanEqual(uv, vec2(0.0))) && all(lessThanEqual(uv, vec2(1.0)))) {
            // Lift the voxel clear of the smoothed terrain (G) plus the margin.
            float need = texture(TerrainTex, uv).g + TerrainMargin * TerrainStrength - a.y;
            pos.y += clamp(need, 0.0, TerrainMaxPush) * min(TerrainStrength, 1.0);
        }
    }
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);

    vec3 sun = vec3(LayerSun[k * 3], LayerSun[k * 3 + 1], LayerSun[k * 3 + 2]);
    vec3 amb = vec3(LayerAmbient[k * 3], LayerAmbient[k * 3 + 1], LayerAmbient[k * 3 + 2]);
    float ndl = max(dot(n, normalize(SunDir)), 0.0);
    float above = clamp((centre.y - LayerDeck[k]) / 60.0 + 0.5, 0.0, 1.0);
    float light = clamp(0.2 + 0.5 * ndl + 0.3 * above + 0.15 * n.y, 0.0, 1.0);
    vColor = vec4(mix(amb, sun, light) * b.z, LayerOpacity[k] * GrowFactor);
}
