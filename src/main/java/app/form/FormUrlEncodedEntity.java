/*
 * Builds an HTTP body of form-url-encoded parameters, using the given charset or the HTTP default
 * when it is null. The content type receives explicitCharset exactly as given.
 */
package app.form;

import org.apache.http.client.utils.URLEncodedUtils;

import java.nio.charset.Charset;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import org.apache.http.protocol.HTTP;

public class FormUrlEncodedEntity extends StringEntity {
	public FormUrlEncodedEntity(final Iterable parameters, final Charset explicitCharset) {
		super(
				URLEncodedUtils.format(parameters, explicitCharset != null ? explicitCharset : HTTP.DEF_CONTENT_CHARSET),
				ContentType.create("application/x-www-form-urlencoded", explicitCharset));
	}
}
