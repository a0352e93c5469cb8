#version 430 core
// The cirrus plane: two triangles around CamCenter at CirrusY, out to Radius (cloud-local).
uniform mat4 ProjMat;
uniform mat4 ModelViewMat;
uniform vec2 CamCenter;
uniform float CirrusY;
uniform float Radius;

out vec2 worldXZ;

const vec2 CORNERS[6] = vec2[](vec2(-1, -1), vec2(1, -1), vec2(1, 1), vec2(-1, -1), vec2(1, 1), vec2(-1, 1));

void main() {
    worldXZ = CamCenter + CORNERS[gl_VertexID] * Radius;
    gl_Position = ProjMat * ModelViewMat * vec4(worldXZ.x, CirrusY, worldXZ.y, 1.0);
}
