/*
 * Receives the contact, result string, error code and success notification from a login attempt.
 */
package app.task;

public interface LoginCallback
{
	void setErrorCode(int code);

	void onSuccess();

	void setResult(String result);

	void setContact(Long contactId, String token);
}
