package egr.eai.project.store;

import egr.eai.project.ProjectState;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.time.Instant;
import java.time.LocalDate;

/** The operand types accepted by operators within expression evaluation. */
final class OperatorTypes
{

    /** Any type. */
    static final ImmutableList<Class<?>> ANY = Immutable.asList(new Class<?>[]{Object.class});

    /** Boolean operands. */
    static final ImmutableList<Class<?>> BOOLEAN = Immutable.asList(new Class<?>[]{Boolean.class});

    /** String operands. */
    static final ImmutableList<Class<?>> STRING = Immutable.asList(new Class<?>[]{String.class});

    /** Operands comparable for equality. */
    static final ImmutableList<Class<?>> EQUALITY_COMPARABLE =
        Immutable.asList(new Class<?>[]{Boolean.class, String.class, Instant.class, LocalDate.class, ProjectState.class});

    /** Comparable operands (strings, instants, local dates). */
    static final ImmutableList<Class<?>> COMPARABLE =
        Immutable.asList(new Class<?>[]{String.class, Instant.class, LocalDate.class});

    /**
     * COMPARABLE is a subset of EQUALITY_COMPARABLE. Boolean and ProjectState values can be tested
     * for equality but cannot be ordered.
     */
    private OperatorTypes()
    {
        /* the class is not intended to be instantiated. */
    }

}
