/*
 * Command-line tool that asks a CMP service to remove a user's secret, in two round trips. It
 * first requests the server certificate with an X509ObjectRequest, verifies the reply and keeps
 * its useful data. It then builds a deletion body with UserSecretInfo and wraps it, with the admin
 * profile and that certificate, in a SecretRequest. That request is sent and its SecretResponse
 * verified. One params map is cleared and refilled before each request or verification, so keys
 * never carry over between steps. Each failure shown prints a diagnostic to standard error and
 * returns early; success prints a message to standard output.
 */
package kz.prilano.cmp.utility;

import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import kz.prilano.cmp.SecretRequest;
import kz.prilano.cmp.SecretResponse;
import kz.prilano.cmp.UserSecretInfo;
import kz.prilano.cmp.X509ObjectRequest;
import kz.prilano.cmp.X509ObjectResponse;
import kz.prilano.core.network.RequestSender;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.tumarcsp.LibraryWrapper;

public class CmpSecretUtility {

    public static void main(String[] args) {
        GammaTechProvider gammaTechProvider = new GammaTechProvider();
		Security.addProvider(gammaTechProvider);
		
		// args[0] is the service URL and args[1] the admin profile; fewer than two arguments ends
		// in ArrayIndexOutOfBoundsException.
		String serviceUrl = args[0];
		String adminProfile = args[1];
		byte[] serverCert = null;
		

		X509ObjectRequest x509ObjectRequest = new X509ObjectRequest();
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("profile", adminProfile);
		// The same object type OID and silent acquire flag are repeated when the response is
		// verified below.
		params.put("objectTypeOid", "1.3.6.1.5.5.7.4.1");
		params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
		byte[] request = x509ObjectRequest.createRequest(params);
		if(request == null){
			System.err.println("Failed to create a request for a certificate server");
			return;
		}
		// A null response is reported as a failure to reach the server, and the tool stops.
		byte[] response = RequestSender.sendRequest(serviceUrl, request);
		if(response == null){
			System.err.println("Unable to get a response from the server");
			return;
		}
		
		X509ObjectResponse x509ObjectResponse = new X509ObjectResponse();
		params.clear();
		params.put("profile", adminProfile);
		params.put("response", response);
		params.put("objectTypeOid", "1.3.6.1.5.5.7.4.1");
		params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
		boolean result = x509ObjectResponse.verifyResponse(params);
		if(!result){
			System.err.println("Checking the response to the request a certificate server fails.\n" +
					"CMP response type: " + x509ObjectResponse.getResponseType() + ".\n" +
					"Error CMP status: " + x509ObjectResponse.getErrorCmpStatus() + ".\n" +
					"Error CMP fail: " + x509ObjectResponse.getErrorCmpFail());
			return;
		}
		// A verified response can still lack a payload, so its useful data is checked separately
		// before it is kept as the server certificate.
		if(x509ObjectResponse.getUsefulData() == null){
			System.err.println("Response to request a certificate server does not contain the necessary information");
			return;
		} else {
			serverCert = x509ObjectResponse.getUsefulData();
		}
		
		
		byte[] body = null;
		SecretRequest secretRequest = new SecretRequest();
		SecretResponse secretResponse = new SecretResponse();
		params.clear();
		// The user name is a fixed value here, not taken from the command-line arguments.
		params.put("userName", "000000000");
		UserSecretInfo usi = new UserSecretInfo();
		try {
			// The body names the user put into the map just above (createDelBody requires userName).
			body = usi.createDelBody(params);
		} catch (UnsupportedEncodingException e) {
			System.err.println("Failed to form a body for the request");
			return;
		}
		secretRequest = new SecretRequest();
		params.clear();
		params.put("profile", adminProfile);
		// The certificate from the first round trip goes into the secret request; operation type 3
		// is repeated unchanged in the verification step.
		params.put("serverCertificate", serverCert);
		params.put("body", body);
		params.put("operationType", 3);
		params.put("secretOperationOid", "1.3.6.1.5.5.7.4.12");
		params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
		request = secretRequest.createRequest(params);
		if(request == null){
			System.err.println("Unable to create a request to remove secretions");
			return;
		}
		response = RequestSender.sendRequest(serviceUrl, request);
		if(response == null){
			System.err.println("Unable to get a response from the serverа");
			return;
		}

		secretResponse = new SecretResponse();
		params.clear();
		params.put("profile", adminProfile);
		params.put("response", response);
		params.put("operationType", 3);
		// Verification uses a different secret-operation OID from the one in the request, while
		// keeping operation type 3.
		params.put("secretOperationOid", "1.3.6.1.5.5.7.4.50.8");
		params.put("acquireContextFlag", LibraryWrapper.CRYPT_SILENT);
		result = secretResponse.verifyResponse(params);
		if(!result){
			System.err.println("Checking response to a request removal of secretions failed.\n" +
					"CMP response type: " + secretResponse.getResponseType() + ".\n" +
					"Error CMP status: " + secretResponse.getErrorCmpStatus() + ".\n" +
					"Error CMP fail: " + secretResponse.getErrorCmpFail());
			return;
		}
		System.out.println("Removal of secretions produced successfully");
	}

}
