package egr.eai.impl.basket;

import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.OperationMode;
import egr.eai.exceptions.EAIException;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.util.Logger;
import egr.generic.Flags;
import egr.generic.NullArgumentException;

/**
 * Base class for operations that are dispatched to a basket.
 *
 * @param <ResultType> data type of an operation's result
 */
abstract class BasketOperation <ResultType> {
    
    private final BasketOperationInterface basketItf;
    protected final Basket basket;
    protected final ISession session;
    protected final Flags<OperationMode> opMode;
    
    /** Initialize this basket operation. */
    protected BasketOperation(BasketOperationInterface basketItf, Flags<OperationMode> opMode) {
        this.basketItf = basketItf;
        this.basket = basketItf.getBasket();
        // The disposed check comes first, so an operation on a disposed basket is refused before
        // any other argument is looked at.
        this.basket.checkDisposed();
        if (opMode == null) throw new NullArgumentException("opMode");
        this.session = basket.getSession();
        // In a non-interactive session the interactive mode bits are cleared, so subclasses never
        // see them there.
        if (!session.isInteractiveSession()) opMode = opMode.andNot(OperationMode.Interactive_Mask);
        this.opMode = opMode;
    }
    
    /** Prepare the actual operation. */
    abstract ResultType prepare() throws EAIException;

    /** Perform the actual operation logic. */
    abstract ResultType perform() throws InconsistentStateException;

    /** Gets a logger instance for the basket's session. */
    protected final ILogger log() { return Logger.get(basket.getSession(), LOG_FACILITY.get()); }

}
