/*
 * Serves the licensing ONC/RPC program by turning each incoming call into a call on
 * LicenseService. Calls with another program value or version are refused before any arguments are
 * read. For each known procedure number, the arguments are decoded, the matching service method
 * runs, and its outcome or RuntimeException is wrapped in a result object. Every result is signed
 * through one shared MessageDigest, seeded from the call's own arguments, before it is sent back.
 * Procedure 7 stops the whole server through LicenseServer.
 */
package egr.licensing.server;

import egr.eai.fw.ILogger;
import egr.eai.fw.licensing.LicenseManagerAuthenticationException;
import egr.eai.util.Logger;
import egr.generic.Util;
import egr.licensing.service.Arguments;
import egr.licensing.service.GetClientId_Args;
import egr.licensing.service.GetClientId_Result;
import egr.licensing.service.GetFeatures_Args;
import egr.licensing.service.GetFeatures_Result;
import egr.licensing.service.KeepAlive_Args;
import egr.licensing.service.KeepAlive_Result;
import egr.licensing.service.LockFeature_Args;
import egr.licensing.service.LockFeature_Result;
import egr.licensing.service.Login_Args;
import egr.licensing.service.Login_Result;
import egr.licensing.service.ReleaseFeature_Args;
import egr.licensing.service.ReleaseFeature_Result;
import egr.licensing.service.Result;

import java.io.IOException;
import java.security.MessageDigest;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrVoid;
import org.acplt.oncrpc.server.OncRpcCallInformation;
import org.acplt.oncrpc.server.OncRpcDispatchable;

class LicenseServiceDispatch implements OncRpcDispatchable {
	private final LicenseServer m_app;
	private final LicenseService m_licSrv;
	/**
	 * One digest instance for all replies; a MessageDigest keeps state between calls, so reply
	 * locks it while it is in use.
	 */
	private final MessageDigest m_md;

	LicenseServiceDispatch(LicenseServer app, LicenseService licSrv) {
		assert app != null;
		assert licSrv != null;
		
		m_app = app;
		m_licSrv = licSrv;
		m_md = Util.gNewMD5MessageDigest();
	}
	
	@Override
	public void dispatchOncRpcCall(OncRpcCallInformation callInformation,
			int programVersion, int programVersionVersion, int procedure)
			throws OncRpcException, IOException {
		 
		// only the license service program, version 1, is served
		if (programVersion != 1032602629) {
			// Any programVersion other than this fixed value is reported to the caller as an
			// unavailable program.
			callInformation.failProgramUnavailable();
			return;
		}
		if (programVersionVersion != 1) {
			// Reports 1 as both the lowest and the highest supported version.
			callInformation.failProgramMismatch(1, 1);
			return;
		}

		// Each case decodes its arguments with retrieveCall before doing any work, so the request
		// is fully read before a reply is written.
		switch (procedure) {
		case 0: // null procedure
			callInformation.retrieveCall(XdrVoid.XDR_VOID);
			callInformation.reply(XdrVoid.XDR_VOID);
			break;
		case 1: {
			GetClientId_Args args = new GetClientId_Args();
			callInformation.retrieveCall(args);
			GetClientId_Result result;
			try {
				result = new GetClientId_Result(m_licSrv.getClientId());
			}
			catch (RuntimeException exc) {
				log().debug(exc);
				result = new GetClientId_Result(exc);
			}
			reply(callInformation, args, result);
			break;
		}
		case 2: {
			Login_Args args = new Login_Args();
			callInformation.retrieveCall(args);
			Login_Result result;
			try {
				m_licSrv.login(args.getClientId(), args.getLoginSignature());
				// login returns nothing, so a result built without an exception stands for
				// success.
				result = new Login_Result();
			}
			catch (LicenseManagerAuthenticationException exc) {
				// Authentication failures are logged as errors together with the client id; other
				// runtime failures are logged only at debug level.
				log().err(exc, "authentication of license client %s failed", args.getClientId());
				result = new Login_Result(exc);
			}
			catch (RuntimeException exc) {
				log().debug(exc);
				result = new Login_Result(exc);
			}
			reply(callInformation, args, result);
			break;
		}
		case 3: {
			LockFeature_Args args = new LockFeature_Args();
			callInformation.retrieveCall(args);
			LockFeature_Result result;
			try {
				result = new LockFeature_Result(m_licSrv.lockFeature(args
						.getClientId(), args.getAppKey(), args
						.getVendorKey(), args.getClassFilter(), args
						.getFeatureName(), args.getVersion(), args
						.getAttributes()));
			}
			catch (RuntimeException exc) {
				log().debug(exc);
				result = new LockFeature_Result(exc);
			}
			reply(callInformation, args, result);
			break;
		}
		case 4: {
			ReleaseFeature_Args args = new ReleaseFeature_Args();
			callInformation.retrieveCall(args);
			ReleaseFeature_Result result;
			try {
				m_licSrv.releaseFeature(args.getClientId(), args.getFeatureId());
				result = new ReleaseFeature_Result();
			}
			catch (RuntimeException exc) {
				log().debug(exc);
				result = new ReleaseFeature_Result(exc);
			}
			reply(callInformation, args, result);
			break;
		}
		case 5: {
			GetFeatures_Args args = new GetFeatures_Args();
			callInformation.retrieveCall(args);
			GetFeatures_Result result;
			try {
				result = new GetFeatures_Result(m_licSrv.getFeatures(args.getClientId(), args.getAppKey(), 
								args.getVendorKey(), args.getClassFilter(), args.getFeatureName(), args.getVersion()));
			}
			catch (RuntimeException exc) {
				log().debug(exc);
				result = new GetFeatures_Result(exc);
			}
			reply(callInformation, args, result);
			break;
		}
		case 6: {
			KeepAlive_Args args = new KeepAlive_Args();
			callInformation.retrieveCall(args);
			KeepAlive_Result result;
			try {
				m_licSrv.keepAlive(args.getClientId());
				result = new KeepAlive_Result();
			}
			catch (RuntimeException exc) {
				log().debug(exc);
				result = new KeepAlive_Result(exc);
			}
			reply(callInformation, args, result);
			break;
		}
		case 7: { // stop server
			callInformation.retrieveCall(XdrVoid.XDR_VOID);
			// The reply is sent only after stopServer has returned.
			m_app.stopServer();
			callInformation.reply(XdrVoid.XDR_VOID);
			break;
		}
		default:
			// Any other procedure number is answered as an unavailable procedure.
			callInformation.failProcedureUnavailable();
			break;
		} // switch procedure
	}

	private ILogger log() {
		// The logger is looked up again on every call rather than cached in a field.
		return Logger.get(m_app, LOG_FACILITY.get());
	}
	
	/**
	 * Signs and sends a result; the signature covers this call's arguments because they seed the
	 * digest first.
	 */
	private void reply(OncRpcCallInformation callInfo, Arguments args, Result result) throws OncRpcException, IOException {
		synchronized (m_md) {
			// Must run before computeSignature, since the signature builds on the digest state
			// that the arguments set up.
			args.initMessageDigest(m_md);
			result.computeSignature(m_md);
		}
		// Sent outside the lock, so network output never blocks other threads that are signing
		// replies.
		callInfo.reply(result);
	}
}
