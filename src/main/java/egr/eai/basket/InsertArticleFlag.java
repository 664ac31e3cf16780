/*
 * Bit flags that steer article insertion and are combined through the generic Flags type. Each
 * constant holds an int bit value and a cached one-flag Flags set. The static converters map the
 * spatial and planning direction enums to those flags and back, so a direction can travel inside
 * the same flag set as the plain options.
 */
package egr.eai.basket;

import egr.eai.ofml.oi.PlanningDirection;
import egr.eai.ofml.oi.SpatialPlanningDirection;
import egr.generic.Flag;
import egr.generic.Flags;

/**
 * InsertArticle flags
 */
public enum InsertArticleFlag implements Flag<InsertArticleFlag>
{
    /**
     * The plain options take single bits from 0x001 to 0x1000, so they stay below the range from
     * 0x10000 upward that the direction groups use.
     */
    Recreate(0x001),
    StrictVarCode(0x002),
    NoAddons(0x004),
    Migrate(0x008),
    OFMLVarCode(0x010),
    FinalArtNr(0x020),
    IgnoreCatalog(0x040),
    MetaType(0x100),
    InsertInComposite(0x200),
    NoCompositeParents(0x400),
    InsertAsStandAlone(0x800),
    DontSetCreationMode(0x1000),
    // Spatial Planning Direction
    SpatPlanDir_Horizontal(0x10000),
    SpatPlanDir_Vertical(0x20000),
    /**
     * Mask of both spatial bits, 0x30000; it reads value() of the constants above it, which works
     * only because enum constants are built in declaration order, so it must stay after them.
     */
    SpatialPlanDir_Mask(SpatPlanDir_Horizontal.value() | SpatPlanDir_Vertical.value()),
    // Planning Direction
    PlanDir_Right_Front(0x0C0000),
    PlanDir_Right_Back(0x140000),
    PlanDir_Left_Front(0x240000),
    PlanDir_Left_Back(0x440000),
    PlanDir_Front_Right(0x180000),
    PlanDir_Front_Left(0x280000),
    PlanDir_Back_Right(0x480000),
    PlanDir_Back_Left(0x300000),
    /**
     * Union of all eight direction values, 0x7C0000; like the spatial mask it must stay after the
     * constants whose value() it reads.
     */
    PlanDir_Mask(PlanDir_Right_Front.value() | PlanDir_Right_Back.value() | 
            PlanDir_Left_Front.value() | PlanDir_Left_Back.value()
            | PlanDir_Front_Right.value() | PlanDir_Front_Left.value()
            | PlanDir_Back_Right.value() | PlanDir_Back_Left.value()),
    ;

    // Class Constructors

    private InsertArticleFlag(int value)
    {
        m_value = value;
        // A one-flag set is built once per constant, so flags() and toFlags return this same
        // instance rather than allocating a new one on each call.
        m_flags = new Flags<>(this);
    }

    // Public Methods

    @Override
    public int value()
    {
        return m_value;
    }
    
    @Override
    public Flags<InsertArticleFlag> flags()
    {
        return m_flags;
    }
    
    public static Flags<InsertArticleFlag> toFlags(SpatialPlanningDirection planDir)
    {
        // A null direction maps to the empty set, the counterpart of the null that the reverse
        // conversion returns when no direction flag is set.
        if (planDir == null)
            return Flags.empty();
        
        InsertArticleFlag f;
        switch (planDir)
        {
        case Horizontal: f = SpatPlanDir_Horizontal; break;
        case Vertical:   f = SpatPlanDir_Vertical; break;
        // Any direction value without a case above ends here as an AssertionError instead of being
        // mapped silently.
        default: throw new AssertionError(planDir);
        }
        
        return f.flags();
    }
    
    public static SpatialPlanningDirection toSpatialPlanningDirection(Flags<InsertArticleFlag> flags)
    {
        // Horizontal is tested first, so a set holding both spatial flags yields Horizontal, and a
        // set with neither yields null.
        if (flags.isSet(SpatPlanDir_Horizontal))
            return SpatialPlanningDirection.Horizontal;
        else if (flags.isSet(SpatPlanDir_Vertical))
            return SpatialPlanningDirection.Vertical;
        else
            return null;
    }
    
    public static Flags<InsertArticleFlag> toFlags(PlanningDirection planDir)
    {
        if (planDir == null)
            return Flags.empty();
        
        InsertArticleFlag f;
        switch (planDir)
        {
        case Right_Front: f = PlanDir_Right_Front; break;
        case Right_Back:  f = PlanDir_Right_Back; break;
        case Left_Front:  f = PlanDir_Left_Front; break;
        case Left_Back:   f = PlanDir_Left_Back; break;
        case Front_Right: f = PlanDir_Front_Right; break;
        case Front_Left:  f = PlanDir_Front_Left; break;
        case Back_Right:  f = PlanDir_Back_Right; break;
        case Back_Left:   f = PlanDir_Back_Left; break;
        default: throw new AssertionError(planDir);
        }
        
        return f.flags();
    }
    
    public static PlanningDirection toPlanningDirection(Flags<InsertArticleFlag> flags)
    {
        // The checks run in this fixed order and the first flag that isSet reports wins; a set
        // with no direction flag gives null.
        if (flags.isSet(PlanDir_Right_Front))
            return PlanningDirection.Right_Front;
        else if (flags.isSet(PlanDir_Right_Back))
            return PlanningDirection.Right_Back;
        else if (flags.isSet(PlanDir_Left_Front))
            return PlanningDirection.Left_Front;
        else if (flags.isSet(PlanDir_Left_Back))
            return PlanningDirection.Left_Back;
        else if (flags.isSet(PlanDir_Front_Right))
            return PlanningDirection.Front_Right;
        else if (flags.isSet(PlanDir_Front_Left))
            return PlanningDirection.Front_Left;
        else if (flags.isSet(PlanDir_Back_Right))
            return PlanningDirection.Back_Right;
        else if (flags.isSet(PlanDir_Back_Left))
            return PlanningDirection.Back_Left;
        else
            return null;
    }
    
    // Private Data

    private final int m_value;
    private final Flags<InsertArticleFlag> m_flags;
}
