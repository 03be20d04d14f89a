/*
 * Carries the outcome of one configuration parse or fetch: a result code, the server's status code
 * and message, the parsed collectors and the raw body text. Both codes default to -1, so a
 * response filled in only partly reads as failed.
 */
package com.garrotor.advert.config;

public class ConfigurationResponse {

	private String errorMessage;
	/**
	 * ConfigurationRequest sets 0 for success, 1 for a fetched configuration identical to the
	 * stored one, and -1 for failure.
	 */
	private int resultCode = -1;

	private int statusCode = -1;
	private String statusMessage;

	private DataCollectors configuration;

    private String rawResponse;

    public ConfigurationResponse() {
	}

	public DataCollectors getConfiguration() {
		return configuration;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setConfiguration(DataCollectors configuration) {
		this.configuration = configuration;
	}

    public void setRawResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    public String getRawResponse() {
        return rawResponse;
    }

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	void setStatusCode(final int statusCode) {
		this.statusCode = statusCode;
	}

	void setStatusMessage(final String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Maps known status codes to fixed text, with 16 and 64 sharing one message; any other value,
	 * such as 3 or the default -1, returns the stored server message, which may be null.
	 */
	public String getStatusText() {

		String statusText = statusMessage;
		switch (statusCode) {
			case 0:
				statusText = "The configuration call was successful.";
				break;
			case 1:
				statusText = "The configuration call request was missing the Partner Keyword.";
				break;
			case 2:
				statusText = "The configuration call request was missing the Bundle ID.";
				break;
			case 4:
				statusText = "The configuration call request was missing the Platform.";
				break;
			case 8:
				statusText = "The configuration call request was missing the Version.";
				break;
			case 16:
			case 64:
				statusText = "The configuration call request contained an invalid Partner Keyword.";
				break;
			case 32:
				statusText = "The configuration call request contained an invalid Platform.";
				break;
			case 128:
				statusText = "The configuration call request contained an invalid Version.";
				break;
		}

		return statusText;
	}

}
