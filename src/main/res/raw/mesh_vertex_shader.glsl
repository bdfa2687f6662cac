// Vertex shader of com.ixvatro.common.opengl.opengl20.Shader. Attribute locations are bound by
// the Shader class: a_Position = 3, a_Normal = 4.
uniform mat4 u_MVPMatrix;

attribute vec4 a_Position;
attribute vec3 a_Normal;

varying vec3 v_Normal;

void main() {
	// The light comes in model space, so the normal needs no transform.
	v_Normal = a_Normal;
	gl_Position = u_MVPMatrix * a_Position;
}
