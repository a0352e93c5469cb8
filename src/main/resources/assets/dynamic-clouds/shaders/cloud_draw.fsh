#version 430 core
in vec4 vColor;
out vec4 fragColor;

void main() {
    if (vColor.a < 0.004) discard;
    fragColor = vColor;
}
