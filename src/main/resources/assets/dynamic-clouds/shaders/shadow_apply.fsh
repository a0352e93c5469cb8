#version 430 core
// Cloud shadows: rebuild the world position from depth, follow the sun up to each layer's middle
// and read the top-down coverage map there. Output is multiplied into the scene.
in vec2 texCoord;
out vec4 fragColor;

uniform sampler2D DepthSampler;
uniform float DepthZeroToOne;
uniform mat4 InvViewProj;
uniform vec3 CameraPos;
uniform sampler2D CoverageMap;
uniform vec2 CoverageOrigin;
uniform float CoverageSpan;
uniform vec2 WindOffset;
uniform vec3 SunDir;
uniform float ShadowStrength;
uniform float FadeEnd;
uniform int LayerCount;
uniform float LayerBaseY[4];
uniform float LayerMidY[4];
uniform float LowestBase;
uniform int Debug;

void main() {
    float depth = texture(DepthSampler, texCoord).r;
    if (Debug == 1) {
        fragColor = vec4(texture(CoverageMap, texCoord).rgb, 1.0);
        return;
    }
    if (depth >= 1.0) {
        fragColor = Debug != 0 ? vec4(0.0, 0.0, 0.3, 1.0) : vec4(1.0);
        return;
    }
    float z = DepthZeroToOne > 0.5 ? depth : depth * 2.0 - 1.0;
    vec4 h = InvViewProj * vec4(texCoord * 2.0 - 1.0, z, 1.0);
    vec3 rel = h.xyz / h.w;
    vec3 pos = rel + CameraPos;
    vec3 sun = normalize(SunDir);
    float shadow = 0.0;
    if (pos.y < LowestBase) {
        for (int k = 0; k < LayerCount; k++) {
            if (pos.y > LayerBaseY[k]) continue;
            vec2 hit = pos.xz + sun.xz * ((LayerMidY[k] - pos.y) / max(sun.y, 0.05));
            vec2 uv = ((hit - WindOffset) - CoverageOrigin) / CoverageSpan;
            if (any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) continue;
            shadow = max(shadow, texture(CoverageMap, uv)[k]);
        }
    }
    float fade = 1.0 - smoothstep(FadeEnd * 0.6, FadeEnd, length(rel));
    if (Debug != 0) {
        fragColor = vec4(vec3(shadow), 1.0);
        return;
    }
    fragColor = vec4(vec3(1.0 - shadow * ShadowStrength * fade), 1.0);
}
