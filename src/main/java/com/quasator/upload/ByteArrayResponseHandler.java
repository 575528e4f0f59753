/*
 * Reads an Apache HttpClient response fully into a byte array and returns it. The stored requester
 * is not used by handleResponse.
 */
package com.quasator.upload;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

final class ByteArrayResponseHandler implements ResponseHandler {
	final RangeRequester requester;

	ByteArrayResponseHandler(RangeRequester requester) {
		this.requester = requester;
	}

	public final Object handleResponse(HttpResponse response) throws IOException
	{
		byte[] body = null;
		HttpEntity httpEntity = response.getEntity();
		if (httpEntity != null)
			body = EntityUtils.toByteArray(httpEntity);
		// Null when the response carries no entity.
		return body;
	}
}
