package com.ixvatro.efa.util.coords.transformation.helmert;

/**
 * One set of the seven parameters of a Helmert (datum) transformation between two ellipsoids:
 * translations in metres, rotations in arc seconds and the scale change in ppm.
 */
public class HelmertTransformationParameter
{
	/**
	 * 1 or 2 in the stored sets; tells which convention the set was published in, so the
	 * transformation that applies it can read the rotation signs accordingly.
	 */
	public final int type;

	public final double translationX;
	public final double translationY;
	public final double translationZ;

	public final double rotationX;
	public final double rotationY;
	public final double rotationZ;

	public final double scaling;

	public HelmertTransformationParameter(int type, double translationX, double translationY, double translationZ, double rotationX, double rotationY, double rotationZ, double scaling)
	{
		this.type = type;
		this.translationX = translationX;
		this.translationY = translationY;
		this.translationZ = translationZ;
		this.rotationX = rotationX;
		this.rotationY = rotationY;
		this.rotationZ = rotationZ;
		this.scaling = scaling;
	}
}
