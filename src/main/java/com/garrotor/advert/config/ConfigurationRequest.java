/*
 * Fetches a configuration for a partner keyword from a remote URL on a background AsyncTask,
 * parses its JSON into DataCollectors, stores the raw body in SharedPreferences when it differs
 * from the stored text, and reports a ConfigurationResponse to a listener. An embedded default
 * configuration is decrypted once at construction, and a fixed fail-safe JSON is the fallback when
 * decryption or parsing fails. The inProgress flag lets one fetch run at a time; listener and
 * requestCode are shared with the running task, and reset clears both the flag and the listener.
 * Each fetch holds a WakeLockManager reference keyed by requestCode from onPreExecute until
 * onPostExecute.
 */
package com.garrotor.advert.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.garrotor.advert.DebugLog;
import com.garrotor.advert.adattribution.AdIdProvider;
import com.garrotor.advert.mraid.AdLog;
import com.garrotor.advert.mraid.AdUtils;
import com.garrotor.advert.mraid.HttpUtils;
import com.garrotor.advert.mraid.WakeLockManager;
import com.garrotor.advert.payload.AdIdInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.concurrent.RejectedExecutionException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class ConfigurationRequest {

	/**
	 * Replaced only by a non-empty URL given to the two-argument constructor; the query string is
	 * appended to it as is.
	 */
	private String configUrl = "https://sdkconfig.example/config";
	/**
	 * Decrypted JSON of the embedded configuration, or the fail-safe JSON; getConfiguration
	 * overwrites it with the fail-safe JSON when it cannot be parsed.
	 */
	private String defaultConfig;
	private final String partnerKeyword;

	public interface ResponseListener {
        void onConfigurationReceived(ConfigurationResponse response);
    }

	/**
	 * True from the start of a fetch until onPostExecute or reset clears it; while true,
	 * requestConfiguration starts nothing.
	 */
	private boolean inProgress;
	private int requestCode;
	private ResponseListener listener;

	public ConfigurationRequest(String partnerKeyword) {
		this.partnerKeyword = partnerKeyword;
		// Decryption runs once per instance here; a failed decryption leaves the fail-safe JSON
		// instead.
		defaultConfig = decryptDefaultConfig();
	}


	public ConfigurationRequest(String partnerKeyword, String configUrl) {
		this(partnerKeyword);
		if (!TextUtils.isEmpty(configUrl)) {
			this.configUrl = configUrl;
		}
	}

	/**
	 * The builder holds only query parameters, so its string starts with '?': for keyword "abc"
	 * the result is configUrl +
	 * "?partnerKeyword=abc&version=3.4.0&bundleID=<package>&platform=android&deviceID=<id>". A
	 * null keyword is sent as an empty parameter.
	 */
	String buildRequestUrl(Context context) {
		// Of this info only the device ID is used, as the last query parameter.
		final AdIdInfo info = AdIdProvider.loadLatInfo(context);

		final String url = configUrl;

		final Uri.Builder builder = new Uri.Builder();

		builder
				.appendQueryParameter("partnerKeyword", partnerKeyword == null ? "" : partnerKeyword)
				.appendQueryParameter("version", "3.4.0")
				.appendQueryParameter("bundleID", context.getPackageName())
				.appendQueryParameter("platform", "android")
				.appendQueryParameter("deviceID", info.deviceId);

		return url + builder.build().toString();
	}

	/**
	 * Starts a fetch unless the keyword is empty or a fetch is already running, and in those cases
	 * the listener is not called. If the executor refuses the task, the listener is called
	 * synchronously with result code -1 and the exception message, and inProgress is cleared so a
	 * later call can retry.
	 */
	public void requestConfiguration(Context context, ResponseListener listener, int requestCode) {

		boolean cancel = false;
        if (TextUtils.isEmpty(partnerKeyword)) {
            AdLog.debug("ConfigurationRequest - cannot request configuration, Partner keyword is empty!");
            cancel = true;
        }

		if (inProgress || cancel) {
			DebugLog.debug("ConfigurationRequest - Registration is already in progress !!!");
		} else {
			inProgress = true;
			// Set only here, so a call made while a fetch runs leaves the running task's code.
			this.requestCode = requestCode;

			this.listener = listener;

			try {
				// Runs on the shared thread pool rather than the serial default executor, so it
				// does not queue behind other AsyncTasks.
				final ConfigFetchTask task = new ConfigFetchTask(context);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				AdLog.warn("Cannot Execute task: " + e.getMessage());
				inProgress = false;

				final ConfigurationResponse response = new ConfigurationResponse();
				response.setResultCode(-1);
				response.setErrorMessage(e.getMessage());
				listener.onConfigurationReceived(response);

				WakeLockManager.getInstance().releaseWakeLock(this.requestCode);
			}
		}

		// Runs on every path, including the refused and rejected ones, releasing under the code
		// passed in by this call.
		WakeLockManager.getInstance().releaseWakeLock(requestCode);
	}

	/**
	 * Returns the stored configuration only when it parses with status 0 and every collector is
	 * present; otherwise null.
	 */
	public DataCollectors getSavedConfiguration(Context context) {
		return loadSavedConfiguration(context);
	}

	/**
	 * Decodes the embedded Base64 blob and decrypts it with AES/CBC/PKCS5Padding. Key and IV are
	 * the same 16 bytes: the UTF-8 decimal text of the hash code of a fixed prefix plus the
	 * fragment ID, zero-padded. A hash of 12345 gives the bytes "12345" followed by 11 zero bytes.
	 * Any failure returns the fail-safe JSON.
	 */
	String decryptDefaultConfig() {

		String resultStr = null;
		final String fragmentId = getFragmentId();

		byte[] result = null;
		try {
			result = Base64.decode("EePPUS+08Nvw4A3LwDqogTM12c9GJl2ZHkLflBGR1XHfAisVkduSrkKeRKJokYxiCxYWSdwB2s3RRkwFLT/zg46rnpvssd5KmEgqRn1v6YdnrvUFcjDIvozMNG4rUSVu3sRanXm3IJaps1b1UjJVi7tJnojeYH3ee5nInBTmY9KeceU+s/O9yI0uPDzPlvIbmTw4vRsxBoBEkaW9zea4gWu7zg0IQ4Ttp8wYgo/XraVgalJ81E2GndJ5UsRj5TjUj31wlz1eX1Qg5JFkSbgZp+H1w0qOdb36JCBiqr/DSDps672OnVFEADlDySj8x+QPtDf6pPtAMsBvMrwkH+zaKYNy4O7MVWMgslU2H1SU86Xje0tFLeke8gib+PfwLEdQP3mjeQ3jsOOQCeJPUiFnS/Jsf8+zuOnJ2wAxeV/c4wYQG/z1u1s50yeh6yHBpZrvhlSpzPP10hhzcK7PO9ve9iI6olL2wu2ZT57pzG/n878ihMSLpqR18mOxF0PeaWGMx+10c4BzurwGtzbS3Gm/slGSx7zoU6uRgP0aVg8qMeTGvXB1peRdMNbXjqNVpT+CGQ3Ca5CWA2JKlGGoxiq+V0xoBE4dXUNnvEF93OlyDMxKnoVPQWtWObfo3QLuVzmw8xzYJviQj/yW/1EA61fIVn5JQkrRvvgI3IZSKIYwv8ItDkMAR/VhwiBkby1pkaCLofXyc1KFoXAB0sSlGRx1NdMjESDsO/rZOsrnnkJzZ+Pq8qXtKJ3Z1jb1NiD4hyjUtwQmCWVQSy4+85W453knLKBhHlgt07KRFRZBvLQwF3GrlrSmI0gC85Lppv956zRHvjTqUsScfARM1qCPfyPz0kYKLGjybyD6kjwBrjGYHWcGO+AgYaVxxX4UrZCj8Zf5SZ1S83+GHRxhUo+u55xAzfXc3WnTer/B7Qj7CxbDOpzt/8Uga8sIQjJkBZ7GZIW91HYACMfaJc2QLR2RzSZt3frwIGTOQLRxcdt33VaOx3IXQXF0e4wLfR2RJPuc+CmwR6ot+Q3jjd8LgfNMp0kQPX4HolUoTrdea4r+xXClYQ9wfHt/AvJ/vu/0s3i/sj7P+4kWAPmZ9Hrv5wcMBJLoTJiTQ9EF3X89DFWdVBjnCFwCTbt0t4mD8XDi4kVkOa+b88wWuEDLgIF1OsuMicHLghqDJ/qehbN86idGUbrgHwU2TlWZ0N2VtxxzgCzyZtJCUPtjs23re3AiZvyGiwbsJpFm6/UdmANeRaroMahqiEThgfEH8hNGujpipmVgjXYa9zdbGrrp6ES+U1J2SNIRe3FKQJMzrhSEAtKfJ2tpoz++EDiNgNu6mfgJuG3qGzd1cD/Qgwxt+k0irfMftGur363moduTE5LY/mTPywQYQsMB84ORFyAMDPdT0SVXIRgZg02Wlr5xT722cELdhiOfVO0cCia4gsM3kyWQTvkf5184BFea61fdnptKuOnnCdtjqrugfKrO61J4PUkKbiiYfuYfGyAh9YUS43DsJBTR3BqEM9Zk6mrBNK4BHX/SU1MW6+FhCadz+E3CyrVbKsUdr7On3rmTiF1SDenPYvrpY8nlMqtW1U30b6GrZDVLR8rjdFq1hA+JyGdi/bGRJtXnePxF5yuuo7T7Al70KQKe9ec/1rb1X2+yUDjbSMLNA6sJabJ++3S1z2NHyoqJRptWTQPe3sS7z+S8srPKPMPi2BthfGY+e2ykip/6WmblpOyp3Y9PtisBbqbr2f0i3cUT7AoB0j3itPwMrRFKRQlfskBqZWZwudU0sztzNBB2Q84ALEjAjgo9Zq0GjLnrklXNL2rhkDiplQYPu63bxZ6U6BTsHCzYYw2eNAbnmQDjytjesrSOjPnZ5LBDitwKoL0pe6OdzKl/4eWbcKbGu3nQY1lcRfCoTnYSGbhAYF0hohrgo56WmHKWoIiqu47aPPGMFGsGSlvuMnynWMYLNwGzUNI8gsj9iv/Jq19oCsFQEuQIww+XJkZzzfV/1nofEiwX3iRf2TXiORjqLG0vaHrcqwPmEQBT0/qEOC1w6bh7jcKC", Base64.CRLF);
		} catch (Exception e) {
			AdLog.warn("ConfigurationRequest - getDefaultConfiguration: " + e.getMessage());
		}

		try {

			// using fragment as a key to decrypt this configuration
			final String keyVal = "ExampleVendor_" + fragmentId;
			byte[] bytes = String.valueOf(keyVal.hashCode()).getBytes("UTF-8");
			// Pads with zero bytes to the 16 bytes AES-128 needs; an int's decimal text is at most
			// 11 bytes, as in "-2147483648".
			bytes = Arrays.copyOf(bytes, 16);

			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			final SecretKeySpec key = new SecretKeySpec(bytes, "AES");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes));

			result = cipher.doFinal(result);
			resultStr = new String(result, "UTF-8");
		} catch (Throwable e) {
			DebugLog.debug("Default Config: " + e.getMessage() +", falling back to empty configuration!");
			resultStr = getFailSafeConfig();
		}

		return resultStr;
	}

	/**
	 * Decodes the fixed fail-safe JSON with the platform default charset; returns null if decoding
	 * throws.
	 */
	private String getFailSafeConfig() {
		String failSafeStr = null;
		try {
			final byte[] failSafeBytes = Base64.decode("eyJzdGF0dXMiOiB7ImNvZGUiOiAwLCJtZXNzYWdlIjogInN1Y2Nlc3MifSwiY29uZmlncyI6IHt9fQ==", Base64.CRLF);
			failSafeStr = new String(failSafeBytes);
		} catch (Exception e) {
			AdLog.warn("ConfigurationRequest - getFailSafeConfigStr: " + e.getMessage());
		}
		return failSafeStr;
	}

	/**
	 * Parses defaultConfig, retrying once with the fail-safe JSON if that yields nothing. On
	 * success the supplementary-data collector's config is published to the static
	 * ConfigHolder.config, replacing any earlier value.
	 */
	public DataCollectors getConfiguration() {
		DataCollectors config = parseDefaultConfig();

		if (config == null) {
			// could not parse default config for some reason, load absolute fail-safe config
			defaultConfig = getFailSafeConfig();
			config = parseDefaultConfig();
		}

		// config should not be null, unless something went terribly wrong along the way!
		if (config != null) {
			ConfigHolder.config = config.getSuppDataCollector().getConfig();
		}
		return config;
	}

	/**
	 * Yields a configuration only for status code 0, since parseResponse attaches collectors only
	 * then; any exception, including a null defaultConfig, gives null.
	 */
	private DataCollectors parseDefaultConfig() {
		ConfigurationResponse response = null;
		try {
			response = parseResponse(new ByteArrayInputStream(defaultConfig.getBytes("UTF-8")));
		} catch (Exception e) {
			AdLog.warn("ConfigurationRequest - getDefaultConfiguration: " + e.getMessage());
		}
		return response != null ? response.getConfiguration() : null;
	}

	/**
	 * Checks only that the key exists, not that its value parses, so getSavedConfiguration can
	 * still return null.
	 */
	public static boolean hasSavedConfiguration(Context ctx) {
		final SharedPreferences prefs = ctx.getSharedPreferences("ConfigurationRequest.Settings", Context.MODE_PRIVATE);
		return prefs.contains("ConfigurationRequest.Settings.Key");
	}

	/**
	 * Reads the whole stream, joining lines without separators, and keeps that text as the raw
	 * response. The result code stays -1 unless the status code is 0, when the collectors are
	 * initialized and attached with code 0. Read and parse errors are caught here, giving code -1
	 * and the error message, and both streams are closed in every case.
	 */
	@SuppressWarnings("ConstantConditions")
	ConfigurationResponse parseResponse(InputStream inputStream) throws IOException {
        final ConfigurationResponse result = new ConfigurationResponse();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();

            String aux = "";
            while ((aux = reader.readLine()) != null) {
                builder.append(aux);
            }

            final String response = builder.toString();

            result.setRawResponse(response);
			final DataCollectors collectors;
			try {
				collectors = parseConfiguration(response);
			} catch (Throwable jsonException) {
				final String exceptionMessage = jsonException.getMessage();
				// Only the text before the first '{' is logged, so JSON content quoted in the
				// message is left out of the log.
				final int index = exceptionMessage.indexOf('{');

				DebugLog.error("ConfigurationRequest - JSON exception: " + (index > -1 ? exceptionMessage.substring(0, index) : exceptionMessage));
				// Rethrown to the outer catch, which records the error on the result.
				throw jsonException;
			}

			// Substitutes status -1 with an explanatory label when none was set, so the status
			// reads below cannot fail on null.
			if (collectors.status == null) {
				// make up a status and continue
				final LabeledIndex unknownStatus = new LabeledIndex();
				unknownStatus.index = -1;
				unknownStatus.label = "Unknown status, status missing in response!";

				collectors.status = unknownStatus;
			}

			final int statusCode = -1;

			result.setResultCode(statusCode);
			if (collectors.status.index == 0) {

				// Collectors are initialized and attached only for status 0, so a failed response
				// carries no configuration.
				collectors.initCollectors();
				result.setConfiguration(collectors);
				result.setResultCode(0);
			}

			// Copied for any status, so callers see the server's code and message on failure too.
			result.setStatusCode(collectors.status.index);
			result.setStatusMessage(collectors.status.label);

        } catch (Throwable e) {
            AdLog.warn("ConfigurationRequest - exception: " + e.getMessage());
            result.setResultCode(-1);
            result.setErrorMessage(e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    AdLog.warn("ConfigurationRequest - Cannot close reader: " + e.getMessage());
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    AdLog.warn("ConfigurationRequest - Cannot close input stream: " + e.getMessage());
                }
            }
        }

		return result;
	}

	private String loadSavedConfig(Context ctx) {
		final SharedPreferences prefs = ctx.getSharedPreferences("ConfigurationRequest.Settings", Context.MODE_PRIVATE);

		return prefs.getString("ConfigurationRequest.Settings.Key", null);
	}

	/**
	 * Returns the stored configuration only if it parses with status 0 and isComplete holds; an
	 * empty or missing entry returns null without parsing.
	 */
	private DataCollectors loadSavedConfiguration(Context ctx) {
		ConfigurationResponse response = null;
		final String rawResponse = loadSavedConfig(ctx);

		if (!TextUtils.isEmpty(rawResponse)) {
			try {
				response = parseResponse(new ByteArrayInputStream(rawResponse.getBytes("UTF-8")));
			} catch (IOException e) {
				AdLog.warn("ConfigurationRequest - readFromSettings: " + e.getMessage());
			}
		}

		return response != null && isComplete(response.getConfiguration()) ? response.getConfiguration() : null;
	}

	/**
	 * True only when all 13 collector getters return non-null; one missing collector rejects the
	 * whole stored configuration.
	 */
	private boolean isComplete(DataCollectors configuration) {
		return configuration != null &&
			configuration.getSuppDataCollector() != null &&
			configuration.getHeadingCollector() != null &&
			configuration.getProcessesCollector() != null &&
			configuration.getAdAttributionCollector() != null &&
			configuration.getBatteryCollector() != null &&
			configuration.getDeviceCollector() != null &&
			configuration.getLocationCollector() != null &&
			configuration.getLogCollector() != null &&
			configuration.getRefreshCollector() != null &&
			configuration.getProximityCollector() != null &&
			configuration.getSwirlCollector() != null &&
			configuration.getSettingsCollector() != null &&
			configuration.getViewabilityCollector() != null;
	}

	/**
	 * Writes synchronously with commit; its one caller is doInBackground, off the main thread.
	 */
	@SuppressLint("ApplySharedPref")
	private void saveConfiguration(Context ctx, String configData) {
		final SharedPreferences prefs = ctx.getSharedPreferences("ConfigurationRequest.Settings", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		editor.putString("ConfigurationRequest.Settings.Key", configData);

		editor.commit();
	}

	/**
	 * Drops the listener so a running task's onPostExecute skips the callback, and clears
	 * inProgress so a new request can start at once. The old task still clears inProgress and
	 * releases a wake lock under the current requestCode when it ends.
	 */
	public void reset() {
		listener = null;
		inProgress = false;
	}

	/**
	 * Performs one HTTP GET of the configuration; its result code is 0 for a new valid
	 * configuration that was saved, 1 for one identical to the stored text, and -1 otherwise.
	 */
	private class ConfigFetchTask extends AsyncTask<Void, Void, ConfigurationResponse> {
		private final Context context;

		ConfigFetchTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the main thread before the fetch, taking the wake-lock reference that
			// onPostExecute releases.
			WakeLockManager.getInstance().addReference(requestCode);

		}

		@Override
		protected ConfigurationResponse doInBackground(Void... params) {
			ConfigurationResponse result = new ConfigurationResponse();
            HttpURLConnection client = null;
            try {

				final HttpUtils.RequestConfig rc = new HttpUtils.RequestConfig();
				// Ten-second timeout, and the server's cookies are accepted.
				rc.timeoutMillis = 10000;
				rc.cookiePolicy = HttpUtils.CookiePolicyMode.ACCEPT_ALL;

				final String url = buildRequestUrl(context);

                // The scheme of the built URL picks the secure or the plain connection factory.
                if (url.startsWith("https")) {
                	client = HttpUtils.createSecureGet(url, rc);
				} else {
                	client = HttpUtils.createGetWithConfig(url, rc);
				}

                final int statusCode = client.getResponseCode();

                // HttpURLConnection.getInputStream throws for error statuses such as 404, so
                // control reaches the catch with the initial result and an error message.
                result = parseResponse(client.getInputStream());
                if (result.getResultCode() != 0) {
                	AdLog.warn("ConfigurationRequest - error: : " + result.getErrorMessage());
                }

				// A non-2xx status sets an error message even when the body parsed, which forces
				// result code -1 below.
				if (statusCode < 200 || statusCode >= 300) {
					AdLog.warn("ConfigurationRequest - Configuration request failed with status: " + statusCode);
                	result.setErrorMessage("Configuration request failed with status " + statusCode);
				}
            } catch (Exception e) {
                AdLog.warn("ConfigurationRequest - error");
                result.setErrorMessage(e.getMessage());
            } finally {
                if (client != null) {
                    client.disconnect();
                }
            }

			int resultCode = -1;
			// Example: a 200 reply whose body has status 0 and differs from the stored text gives
			// 0 and is saved; the same body fetched again gives 1; a body with status 3 gives -1.
			if (TextUtils.isEmpty(result.getErrorMessage())) {
				// if the configuration contains a "success" status code and a configuration object, consider the operation successful
				if (result.getStatusCode() == 0) {

					final String fetchedConfiguration = result.getRawResponse();
					if (result.getConfiguration() != null && !TextUtils.isEmpty(fetchedConfiguration)) {

						resultCode = 0;

						// a configuration equal to the stored one is reported as a duplicate and not saved again
						final String config = loadSavedConfig(context);
						if (!TextUtils.isEmpty(config) && fetchedConfiguration.equals(config)) {
							resultCode = 1;
						} else {
							saveConfiguration(context, result.getRawResponse());
						}
					}
				}
			}
			result.setResultCode(resultCode);

			return result;
		}

		@Override
		protected void onPostExecute(ConfigurationResponse response) {
            // Runs on the main thread; a listener dropped by reset is not called, but the flag and
            // the wake lock are still handled.
            if (listener != null) {
                listener.onConfigurationReceived(response);
            }

			inProgress = false;

			WakeLockManager.getInstance().releaseWakeLock(requestCode);
		}
	}

	private String getFragmentId() {
		// Reads the resource named tmp_fragment as text; its value becomes part of the decryption
		// key.
		return AdUtils.readResourceAsString("tmp_fragment");
	}

	/**
	 * Requires a status object with an int code and a string message, plus a configs object; a
	 * missing one throws a JSONException. Each config entry is optional and becomes an empty
	 * string when absent.
	 */
	private DataCollectors parseConfiguration(String config) throws Throwable {
		final JSONObject root = new JSONObject(config);
		final DataCollectors configuration = new DataCollectors();

		// status - keys: code - int, message - String
		final JSONObject status = root.getJSONObject("status");
		final LabeledIndex statusLabel = new LabeledIndex();
		statusLabel.index = status.getInt("code");
		statusLabel.label = status.getString("message");

		configuration.status = statusLabel;

		final Config configs = new Config();
		final JSONObject configObject = root.getJSONObject("configs");

		configs.locationConfig = configObject.optString("location_config");
		configs.batteryConfig = configObject.optString("battery_config");
		configs.deviceConfig = configObject.optString("device_config");
		configs.settingsConfig = configObject.optString("settings_config");
		configs.headingConfig = configObject.optString("heading_config");
		configs.processesConfig = configObject.optString("processes_config");
		configs.suppDataConfig = configObject.optString("supp_data_config");
		configs.viewabilityConfig = configObject.optString("viewability_config");
		configs.refreshConfig = configObject.optString("refresh_config");
		// This key and the one read into proximityConfig below do not follow the field names.
		configs.adAttributionConfig = configObject.optString("verve_ad_attribution_config");
		configs.swirlConfig = configObject.optString("swirl_config");
		configs.logConfig = configObject.optString("log_config");
		configs.proximityConfig = configObject.optString("elnotec_config");

		configuration.config = configs;

		return configuration;
	}

}
