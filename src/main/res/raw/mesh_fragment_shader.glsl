// Fragment shader of com.ixvatro.common.opengl.opengl20.Shader.
precision mediump float;

uniform vec3 u_Color;
uniform vec3 u_Light;
uniform bool u_UseLight;

varying vec3 v_Normal;

void main() {
	float intensity = 1.0;
	if (u_UseLight) {
		// A quarter of ambient light keeps faces turned away from the light visible.
		intensity = 0.25 + 0.75 * max(dot(v_Normal, u_Light), 0.0);
	}
	gl_FragColor = vec4(u_Color * intensity, 1.0);
}
