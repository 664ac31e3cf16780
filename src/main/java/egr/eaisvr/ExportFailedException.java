/*
 * Wraps a failure from image export, data registration, OFML, basket, database, data processing or
 * GLDF handling as one checked exception. Each constructor takes one of these causes, getCause
 * hands it back as an EAIException, and log writes it to the session log.
 */
package egr.eaisvr;

import egr.eai.basket.BasketException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.EAIException;
import egr.eai.fw.ISession;
import egr.eai.fw.LogFacility;
import egr.eai.ofml.OFMLException;
import egr.eai.product.gldf.GLDFException;
import egr.eai.util.Logger;

class ExportFailedException extends Exception {

    private static final long serialVersionUID = 7000475173770169398L;

    ExportFailedException(PreviewImageExportException cause) {
        super(cause);
    }

    ExportFailedException(DataRegistrationException cause) {
        super(cause);
    }

    ExportFailedException(OFMLException cause) {
        super(cause);
    }

    ExportFailedException(BasketException cause) {
        super(cause);
    }

    ExportFailedException(DatabaseException cause) {
        super(cause);
    }

    ExportFailedException(DataProcessingException cause) {
        super(cause);
    }

    ExportFailedException(GLDFException cause) {
        super(cause);
    }

    @Override
    public EAIException getCause() {
        // The cast relies on every constructor setting one of the accepted cause types.
        return (EAIException) super.getCause();
    }

    void log(ISession session) {
        EAIException ex = getCause();
        // OFML failures go to the OFML facility; all others go to this package's facility.
        LogFacility logOrigin = (ex instanceof OFMLException) ? LogFacility.OFML
                : LOG_FACILITY.get();

        Logger.get(session, logOrigin).errp(ex, "geometry export failed");
    }
}
