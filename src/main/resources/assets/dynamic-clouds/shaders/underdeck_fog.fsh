#version 430 core
// Height fog under the cloud deck, from the scene depth (camera-relative positions).
in vec2 texCoord;
out vec4 fragColor;

uniform sampler2D DepthSampler;
uniform float DepthZeroToOne;
uniform mat4 InvViewProj;
uniform float DeckBottomRel;
uniform float FogStartDist;
uniform vec3 FogColor;
uniform float FogDensity;
uniform float MaxFog;

void main() {
    float depth = texture(DepthSampler, texCoord).r;
    float z = DepthZeroToOne > 0.5 ? depth : depth * 2.0 - 1.0;
    vec4 h = InvViewProj * vec4(texCoord * 2.0 - 1.0, z, 1.0);
    vec3 rel = h.xyz / h.w;
    // The sky counts as far away.
    float dist = depth >= 1.0 ? FogStartDist + 4096.0 : length(rel);
    float fog = 1.0 - exp(-max(dist - FogStartDist, 0.0) * FogDensity);
    // Full strength below the deck bottom, thinner above it.
    float under = 1.0 - 0.6 * smoothstep(DeckBottomRel - 16.0, DeckBottomRel + 16.0, rel.y);
    fragColor = vec4(FogColor, min(fog * under, MaxFog));
}
