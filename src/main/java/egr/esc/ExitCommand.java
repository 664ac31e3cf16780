package egr.esc;

import egr.generic.rpc.Transport;

import java.io.IOException;
import java.util.List;

/** 
 * Class for handling the exit command.
 */

final class ExitCommand extends Command {

    private final Transport m_transp;


    /** 
     * Initially creates a new exit command.
     * 
     * @param transp
     *     Transport object for RPC connection to the EAI server
     */

    ExitCommand( Transport transp ) {
	m_transp = transp;
    }


    /** 
     * @see egr.esc.Command#run(List)
     */

    @Override
    void run( List<String> args ) throws CommandException {

	// Process command line arguments

	int argslen = args.size();
	int argidx = 1;
	String arg;

	// Options come before operands. The first argument not starting with "-" ends option parsing,
	// and "--" is consumed as an explicit end marker. No option is accepted, so a negative status
	// such as -1 must follow "--"; otherwise it is rejected as an unknown option.
	while (argidx < argslen) {
	    arg = args.get(argidx);
	    if (!arg.startsWith("-")) break;
	    
	    if (arg.equals("--")) {
		++argidx;
		break;
	    }
	    
	    switch (arg) {
	    default:
		throw new SyntaxException("%s: unknown option '%s'",
				      args.get(0), arg);
	    }
	}

	int exitCode;

	if (argidx == argslen) {
	    // Provide default exit code
	    exitCode = 0;

	} else if (argidx + 1 == argslen) {
	    arg = args.get(argidx);
	    try {
		exitCode = Integer.parseInt(arg);
		
	    } catch (NumberFormatException ex) {
		throw new SyntaxException("%s: argument (exit status) must be an integer",
				      args.get(0));
	    }

	} else {
	    throw new SyntaxException("%s: too many arguments",
				      args.get(0));
	}

	// Finally, close the connection to the server and terminate
	// the client

	try {
	    // A failure to close is only reported, so the requested status is still used for the exit.
	    m_transp.close();
	} catch (IOException ex) {
	    System.err.printf("failed to close connection: %s\n", ex.getMessage());
	}

	System.exit(exitCode);
    }
}
