package egr.eai.gf;

import egr.generic.Flag;
import egr.generic.Flags;

/** defines in what hierarchy list the object is, both on create and on setup restore */
public enum Hierarchy implements Flag<Hierarchy>
{
	/**
	 * Values are the bits 0, 1, 2, 4 and 8; None is 0 and is left out of All.
	 */
	None(0, ""),
	Scene(1, "t"),
	Env(2, "e"),
	Measure(4, "m"),
	Config(8, "c");
	
	private final int m_value;
	private final Flags<Hierarchy> m_flags;
	private final String m_root;
	
	public static final Flags<Hierarchy> All = 
	        new Flags<Hierarchy>(Scene, Env, Measure, Config);
	
    /**
     * Each constant keeps a Flags holding only itself, which flags() returns.
     */
    private Hierarchy(int value, String root)
    {
        m_value = value;
        m_flags = new Flags<>(this);
        m_root = root;
    }
    
    @Override
	public int value()
    {
        return m_value;
    }
    
    @Override
	public Flags<Hierarchy> flags()
    {
        return m_flags;
    }
    
    /** returns a string used as type identifier for object hierarchy root */
    public String getRoot()
    {
        return m_root;
    }
};
