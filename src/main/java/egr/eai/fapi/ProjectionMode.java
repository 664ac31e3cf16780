package egr.eai.fapi;

import egr.generic.Flag;
import egr.generic.Flags;

/**
 * Projection mode.
 */
public enum ProjectionMode implements Flag<ProjectionMode>
{
	/** Orthographic projection. */
	Orthographic(0x0001),
	/** 2D projection.
	 * @deprecated Use flag {@link Geometries2D} instead.
	 */
	@Deprecated
	X2D(0x0002),
	/** 2D geometries. */
	Geometries2D(0x0004),
	/** 3D geometries. */
	Geometries3D(0x0008),
	/** 2D with ZBuffer. */
	ZBuffer2D(0x0010);

	/** Perspective 3D projection. */
	public static final Flags<ProjectionMode> Perspective3D = Geometries3D.flags();
	/** Orthographic 3D projection. */
	public static final Flags<ProjectionMode> Orthographic3D = new Flags<>(Orthographic, Geometries3D);
	/** Orthographic 2D projection. */
	public static final Flags<ProjectionMode> Orthographic2D = new Flags<>(Orthographic, Geometries2D);

	private final int m_value;
	private final Flags<ProjectionMode> m_flags;
	private ProjectionMode(int value)
	{
		this.m_value = value;
		// Built once per constant, so flags() always returns the same instance.
		this.m_flags = new Flags<ProjectionMode>(this);
	}
	public int value()
	{
		return this.m_value;
	}
	public Flags<ProjectionMode> flags()
	{
		return this.m_flags;
	}
	/**
	 * Decodes a raw bit set; when no bit other than Orthographic is set, Geometries3D is added
	 * first, so 0x0000 gives 0x0008 and 0x0001 gives 0x0009. Any other bit, even the deprecated
	 * X2D, suppresses that default.
	 */
	public static Flags<ProjectionMode> flags(int value)
	{
		// no geometry flags given: default to 3D geometries
		if((value & ~Orthographic.value()) == 0)
			value |= Geometries3D.value();
		return Flags.decode(ProjectionMode.class, value);
	}
}
