/*
 * Sends HTTP GET and POST requests, streamed downloads and JSON-answered verification POSTs, each
 * on a newly started thread, and reports results to VelviviaLib callbacks tagged with the caller's
 * Context; the public methods return at once. Each blocking step is guarded by a fresh Timer whose
 * Timeout task runs on the timer thread, marks the request failed through nErrorFromTimer, reports
 * or retries it, and disconnects, so the worker's later exception is not reported twice. Plain GET
 * and POST retry a failed attempt by calling their own WithRef entry point with RefCount lowered
 * by one. TaServer_InitialisePlatform must run before any Context other than -1 is used, since it
 * creates the shared static conn and refCountAllowed arrays that mark a slot busy and let
 * TaServer_CancelPost stop retries.
 */
package com.velvivia.server;

import android.provider.Settings;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Issues HTTP requests on background threads and reports each outcome through VelviviaLib
 * callbacks keyed by an int Context. A Context of -1 runs unpooled; any other value owns one slot
 * in conn.
 */
public class Server {

	/**
	 * Sent as the User-Agent header by the POST paths; GET requests never set it. Static, so one
	 * value serves all Server instances, and it is null until TaServer_SetUserAgent runs.
	 */
	private static String UserAgentStr;

	/**
	 * Non-null while a request for that Context is in flight, which makes a second request for the
	 * same Context return without doing anything. Null until TaServer_InitialisePlatform runs.
	 */
	private static HttpURLConnection[] conn;
	/**
	 * Per-Context retry permit: each pooled attempt sets its entry to 1, TaServer_CancelPost sets
	 * it to 0, and the catch blocks and cancelGetOrPost retry only while it is 1.
	 */
	private static int[] refCountAllowed;
	
	public static void TaServer_SetUserAgent(String AgentStr)
	{
		Server.UserAgentStr = AgentStr;
	}

	/**
	 * Sizes both shared arrays, so valid pooled Contexts are 0 to nSize - 1; calling it again
	 * replaces the old slots, including any in-flight connections, without disconnecting them.
	 */
	public void TaServer_InitialisePlatform(int nSize) {

		conn = new HttpURLConnection[nSize];
		refCountAllowed = new int[nSize];
		for (int i = 0; i < nSize; i++) {
			conn[i] = null;
			refCountAllowed[i] = 0;
		}
	}

	/**
	 * Zeroes the retry permit before disconnecting so that, if the disconnect makes the worker's
	 * blocked call throw, its catch block reports ServerError 500 instead of starting another
	 * attempt. A Context with no request in flight, or a call before TaServer_InitialisePlatform
	 * (caught NullPointerException), does nothing.
	 */
	public void TaServer_CancelPost(int Context) {
		try {
			if (conn[Context] != null) {
				refCountAllowed[Context] = 0;
				conn[Context].disconnect();
			}
		} catch (NullPointerException e) {
		}
	}

	public void TaServer_Get(String urlStr, int Context) {
		// A RefCount of 2 allows up to three attempts in all: the first, then one retry as
		// RefCount drops to 1 and another as it drops to 0.
		TaServer_GetWithRef(urlStr, Context, 2);
	}

	/**
	 * Runs one GET attempt on a new thread and returns at once. Success means status 200 and
	 * delivers the whole body to ServerResponse; any other status goes to ServerError with that
	 * code. Exceptions other than a bad URL retry with RefCount - 1 until it reaches 0, then
	 * report 500.
	 */
	public void TaServer_GetWithRef(String urlStr, int Context, int RefCount) {

		byte lpData[] = null;

		// These GETs never touch conn or refCountAllowed, so several can run for -1 at once and
		// TaServer_CancelPost cannot stop them.
		if (Context == -1) {
			(new postThread(false, urlStr, lpData, 0, Context, RefCount) {
				public void run() {

					HttpURLConnection connection = null;

					try {
						// Real GET
						this.nErrorFromTimer = 0;

						URL url = new URL(this.urlStr);
						connection = (HttpURLConnection) url.openConnection();
						this.connection = connection;
						// A cancelled Timer cannot schedule again, so each guarded step gets a new
						// Timer; type 2 makes a timeout call cancelGetOrPost after 30000 ms.
						this._timer = new Timer();
						this._timer.schedule(
								new Timeout(this, 2),
								CONNECTION_TIMEOUT_VALUE);
						// getResponseCode sends the request and waits for the status line, which
						// is the step this first watchdog covers.
						int responseCode = connection.getResponseCode();
						this._timer.cancel();
						this._timer.purge();
						// Only 200 counts as success; for example a 404 reaches ServerError(404,
						// Context), unless a timeout already reported this attempt.
						if (responseCode == 200) {

							this._timer = new Timer();
							this._timer.schedule(
									new Timeout(this, 2),
									CONNECTION_TIMEOUT_VALUE);
							InputStream Stream = connection.getInputStream();
							this._timer.cancel();
							this._timer.purge();
							BufferedInputStream in = new BufferedInputStream(
									Stream);
							// Reads until end of stream under an idle watchdog that restarts after
							// each chunk; an empty body yields a zero-length array and
							// ServerResponse(buf, 0, Context).
							byte[] buf = readStreamWithTimeOut(in, 2);
							in.close();
							VelviviaLib.ServerResponse(buf, buf.length,
									this.Context);

						} else if (this.nErrorFromTimer == 0)
							VelviviaLib.ServerError(responseCode, this.Context);

					} catch (MalformedURLException e) {
						// MalformedURLException is a subclass of IOException handled first, so a
						// bad URL is never retried and reports 500 at once.
						if (this.nErrorFromTimer == 0)
							VelviviaLib.ServerError(
									HttpURLConnection.HTTP_INTERNAL_ERROR,
									this.Context);
					} catch (IOException e) {
						// nErrorFromTimer of 1 means cancelGetOrPost already reported or retried
						// this attempt, so the exception caused by its disconnect is ignored here.
						if (this.nErrorFromTimer == 0) {
							if (this.RefCount != 0) {
								this.RefCount--;
								// This only starts a new thread and returns, so retries do not
								// nest on the stack; the finally block below still disconnects
								// this attempt's connection.
								TaServer_GetWithRef(this.urlStr, this.Context,
										this.RefCount);
							}

							else
								VelviviaLib.ServerError(
										HttpURLConnection.HTTP_INTERNAL_ERROR,
										this.Context);
						}
					} catch (NullPointerException e) {
						// Same retry-or-500 rule as the IOException case.
						if (this.nErrorFromTimer == 0) {
							if (this.RefCount != 0) {
								this.RefCount--;
								TaServer_GetWithRef(this.urlStr, this.Context,
										this.RefCount);
							}

							else
								VelviviaLib.ServerError(
										HttpURLConnection.HTTP_INTERNAL_ERROR,
										this.Context);
						}
					} catch (IllegalStateException e) {
						if (this.nErrorFromTimer == 0) {
							if (this.RefCount != 0) {
								this.RefCount--;
								TaServer_GetWithRef(this.urlStr, this.Context,
										this.RefCount);
							}

							else
								VelviviaLib.ServerError(
										HttpURLConnection.HTTP_INTERNAL_ERROR,
										this.Context);
						}
					} catch (NoSuchElementException e) {
						if (this.nErrorFromTimer == 0) {
							if (this.RefCount != 0) {
								this.RefCount--;
								TaServer_GetWithRef(this.urlStr, this.Context,
										this.RefCount);
							}

							else
								VelviviaLib.ServerError(
										HttpURLConnection.HTTP_INTERNAL_ERROR,
										this.Context);
						}
					} finally {
						// The watchdog ends with the request, so a failure is not reported again.
						if (this._timer != null)
							this._timer.cancel();
						// Releases this attempt's connection whether it succeeded, failed or timed
						// out.
						if (connection != null)
							connection.disconnect();
					}
				}
			}).start();
		} else {

			try {

				// A Context whose slot is busy is dropped silently: no thread starts and no
				// callback fires. Before TaServer_InitialisePlatform conn is null and the caught
				// NullPointerException gives the same silent return; a Context outside the array's
				// range is not caught here.
				if (conn[Context] != null)
					return;
			} catch (NullPointerException e) {
				return;
			}

			(new postThread(false, urlStr, lpData, 0, Context, RefCount) {

				// Real GET
				public void run() {

					// Checked again on the worker thread because another request may have filled
					// the slot after the caller's check; if so this thread ends without any
					// callback.
					if (conn[this.Context] == null) {

						// Each attempt, retries included, restores the permit that
						// TaServer_CancelPost may have cleared earlier.
						refCountAllowed[this.Context] = 1;

						conn[this.Context] = null;

						try {

							this.nErrorFromTimer = 0;

							URL url = new URL(this.urlStr);
							// Storing the connection in the slot both marks it busy and lets
							// TaServer_CancelPost and cancelGetOrPost disconnect it from other
							// threads.
							conn[this.Context] = (HttpURLConnection) url
									.openConnection();
							// Keeps this attempt's own connection so the finally block can tell it
							// apart from one a retry later puts in the slot.
							this.connection = conn[this.Context];
							this._timer = new Timer();
							this._timer.schedule(
									new Timeout(this, 2),
									CONNECTION_TIMEOUT_VALUE);
							int responseCode = conn[this.Context]
									.getResponseCode();
							this._timer.cancel();
							this._timer.purge();
							if (responseCode == 200) {

								this._timer = new Timer();
								this._timer.schedule(new Timeout(
										this, 2),
										CONNECTION_TIMEOUT_VALUE);
								InputStream Stream = conn[this.Context]
										.getInputStream();
								this._timer.cancel();
								this._timer.purge();
								BufferedInputStream in = new BufferedInputStream(
										Stream);
								byte[] buf = readStreamWithTimeOut(in, 2);
								in.close();
								VelviviaLib.ServerResponse(buf, buf.length,
										this.Context);

							} else if (this.nErrorFromTimer == 0)
								VelviviaLib.ServerError(responseCode,
										this.Context);

						} catch (MalformedURLException e) {
							// A bad URL frees the slot here; no retry follows.
							if (this.nErrorFromTimer == 0)
								VelviviaLib.ServerError(
										HttpURLConnection.HTTP_INTERNAL_ERROR,
										this.Context);

							conn[this.Context] = null;
						} catch (IOException e) {

							if (this.nErrorFromTimer == 0) {

								// Retries only while RefCount is non-zero and TaServer_CancelPost
								// has not zeroed the permit; the slot is cleared first because
								// TaServer_GetWithRef returns without doing anything while the
								// slot is non-null.
								if (this.RefCount != 0
										&& refCountAllowed[this.Context] == 1) {
									conn[this.Context] = null;
									// With RefCount 2 and a dropped connection: slot cleared,
									// RefCount 1, new thread; if that also fails, RefCount 0, new
									// thread; a third failure takes the else branch and reports
									// 500.
									this.RefCount--;
									TaServer_GetWithRef(this.urlStr,
											this.Context, this.RefCount);
								} else {
									// A cancelled request, or one out of retries, frees the slot
									// and reports 500.
									conn[this.Context] = null;
									VelviviaLib
											.ServerError(
													HttpURLConnection.HTTP_INTERNAL_ERROR,
													this.Context);
								}
							}
						} catch (NullPointerException e) {

							// Same rule as the IOException case.
							if (this.nErrorFromTimer == 0) {
								if (this.RefCount != 0
										&& refCountAllowed[this.Context] == 1) {
									conn[this.Context] = null;
									this.RefCount--;
									TaServer_GetWithRef(this.urlStr,
											this.Context, this.RefCount);
								} else {
									conn[this.Context] = null;
									VelviviaLib
											.ServerError(
													HttpURLConnection.HTTP_INTERNAL_ERROR,
													this.Context);
								}
							}
						} catch (IllegalStateException e) {
							if (this.nErrorFromTimer == 0) {
								if (this.RefCount != 0
										&& refCountAllowed[this.Context] == 1) {
									conn[this.Context] = null;
									this.RefCount--;
									TaServer_GetWithRef(this.urlStr,
											this.Context, this.RefCount);
								} else {
									conn[this.Context] = null;
									VelviviaLib
											.ServerError(
													HttpURLConnection.HTTP_INTERNAL_ERROR,
													this.Context);
								}
							}
						} catch (NoSuchElementException e) {
							if (this.nErrorFromTimer == 0) {
								if (this.RefCount != 0
										&& refCountAllowed[this.Context] == 1) {
									conn[this.Context] = null;
									this.RefCount--;
									TaServer_GetWithRef(this.urlStr,
											this.Context, this.RefCount);
								} else {
									conn[this.Context] = null;
									VelviviaLib
											.ServerError(
													HttpURLConnection.HTTP_INTERNAL_ERROR,
													this.Context);
								}
							}
						} finally {
							if (this._timer != null)
								this._timer.cancel();
							// Frees the slot after success and after a non-200 response; the catch
							// paths have usually cleared it already. A slot that a retry has taken
							// since holds another connection and is left to it.
							if (conn[this.Context] != null && conn[this.Context] == this.connection) {
								conn[this.Context].disconnect();
								conn[this.Context] = null;
							}

						}
					}
				}
			}).start();
		}
	}

	public void TaServer_Post(boolean useUrlencoded, String urlStr,
			byte lpData[], int nDataLength, int Context) {

		TaServer_PostWithRef(useUrlencoded, urlStr, lpData, nDataLength,
				Context, 2);
	}

	/**
	 * Runs one POST attempt on a new thread with the same 200-only success rule, retry counting
	 * and Context -1 versus slot handling as TaServer_GetWithRef. The body sent is always the
	 * whole data array, and retry() treats null data as a GET.
	 */
	public void TaServer_PostWithRef(boolean useUrlencoded, String urlStr,
			byte lpData[], int nDataLength, int Context, int RefCount) {

		if (Context == -1) {
			(new postThread(useUrlencoded, urlStr, lpData, nDataLength, Context,
					RefCount) {
				public void run() {

					HttpURLConnection connection = null;

					try {
						this.nErrorFromTimer = 0;

						URL url = new URL(this.urlStr);

						connection = (HttpURLConnection) url.openConnection();
						this.connection = connection;
						// setDoOutput makes the connection send a body; this, the request method
						// and the headers are set before getOutputStream, since HttpURLConnection
						// rejects setup changes once connected.
						connection.setDoOutput(true);
						connection.setUseCaches(false);

						connection.setRequestMethod("POST");
						// The form-encoded branch declares data.length as the body size, while the
						// octet-stream branch declares nDataLength even though out.write always
						// sends all data.length bytes.
						if (this.useUrlencoded == true) {
							connection
									.setFixedLengthStreamingMode(this.data.length);
							connection.setRequestProperty("Content-Type",
									"application/x-www-form-urlencoded");
						} else {
							connection
									.setFixedLengthStreamingMode(this.nDataLength);
							connection.setRequestProperty("Content-Type",
									"application/octet-stream");
						}
						connection.setRequestProperty("User-Agent",
								UserAgentStr);

						this._timer = new Timer();
						this._timer.schedule(
								new Timeout(this, 2),
								CONNECTION_TIMEOUT_VALUE);

						// getOutputStream opens the connection, so it gets its own 30000 ms
						// watchdog; the write and flush run between watchdogs.
						OutputStream out = connection.getOutputStream();
						this._timer.cancel();
						this._timer.purge();

						out.write(this.data);
						out.flush();
						out.close();

						this._timer = new Timer();
						this._timer.schedule(
								new Timeout(this, 2),
								CONNECTION_TIMEOUT_VALUE);
						// The request completes and the status arrives here; a status other than
						// 200 goes to ServerError with that code.
						int responseCode = connection.getResponseCode();
						this._timer.cancel();
						this._timer.purge();
						if (responseCode == 200) {

							this._timer = new Timer();
							this._timer.schedule(
									new Timeout(this, 2),
									CONNECTION_TIMEOUT_VALUE);
							InputStream Stream = connection.getInputStream();
							this._timer.cancel();
							this._timer.purge();
							BufferedInputStream in = new BufferedInputStream(
									Stream);
							byte[] buf = this.readStreamWithTimeOut(in, 2);
							in.close();
							VelviviaLib.ServerResponse(buf, buf.length,
									this.Context);

						} else if (this.nErrorFromTimer == 0)
							VelviviaLib.ServerError(responseCode, this.Context);

					}

					catch (MalformedURLException e) {
						// A bad URL is reported at once and never retried.
						if (this.nErrorFromTimer == 0)
							VelviviaLib.ServerError(
									HttpURLConnection.HTTP_INTERNAL_ERROR,
									this.Context);

					} catch (IOException e) {

						if (this.nErrorFromTimer == 0) {
							if (this.RefCount != 0) {
								this.RefCount--;
								// Resends the same data with RefCount one lower on a new thread.
								TaServer_PostWithRef(this.useUrlencoded,
										this.urlStr, this.data,
										this.nDataLength, this.Context,
										this.RefCount);
							} else
								VelviviaLib.ServerError(
										HttpURLConnection.HTTP_INTERNAL_ERROR,
										this.Context);
						}
					} catch (NullPointerException e) {

						if (this.nErrorFromTimer == 0) {
							if (this.RefCount != 0) {
								this.RefCount--;
								TaServer_PostWithRef(this.useUrlencoded,
										this.urlStr, this.data,
										this.nDataLength, this.Context,
										this.RefCount);
							} else
								VelviviaLib.ServerError(
										HttpURLConnection.HTTP_INTERNAL_ERROR,
										this.Context);
						}
					} catch (IllegalStateException e) {
						if (this.nErrorFromTimer == 0) {
							if (this.RefCount != 0) {
								this.RefCount--;
								TaServer_PostWithRef(this.useUrlencoded,
										this.urlStr, this.data,
										this.nDataLength, this.Context,
										this.RefCount);
							} else
								VelviviaLib.ServerError(
										HttpURLConnection.HTTP_INTERNAL_ERROR,
										this.Context);
						}
					} catch (NoSuchElementException e) {
						if (this.nErrorFromTimer == 0) {
							if (this.RefCount != 0) {
								this.RefCount--;
								TaServer_PostWithRef(this.useUrlencoded,
										this.urlStr, this.data,
										this.nDataLength, this.Context,
										this.RefCount);
							} else
								VelviviaLib.ServerError(
										HttpURLConnection.HTTP_INTERNAL_ERROR,
										this.Context);
						}
					} finally {
						if (this._timer != null)
							this._timer.cancel();
						if (connection != null)
							connection.disconnect();
					}
				}
			}).start();
		} else {

			try {
				// Same busy-slot and pre-initialisation silent return as the GET path.
				if (conn[Context] != null)
					return;

			} catch (NullPointerException e) {
				return;
			}

			(new postThread(useUrlencoded, urlStr, lpData, nDataLength,
					Context, RefCount) {

				public void run() {

					if (conn[this.Context] == null) {
						refCountAllowed[this.Context] = 1;
						conn[this.Context] = null;

						try {
							this.nErrorFromTimer = 0;
							URL url = new URL(this.urlStr);

							// The slot holds the connection through setup, so a
							// TaServer_CancelPost during setup can already disconnect it.
							conn[this.Context] = (HttpURLConnection) url
									.openConnection();
							this.connection = conn[this.Context];
							conn[this.Context].setDoOutput(true);
							conn[this.Context].setUseCaches(false);
							conn[this.Context].setRequestMethod("POST");
							if (this.useUrlencoded == true) {
								conn[this.Context]
										.setFixedLengthStreamingMode(this.data.length);
								conn[this.Context].setRequestProperty(
										"Content-Type",
										"application/x-www-form-urlencoded");
							} else {
								conn[this.Context]
										.setFixedLengthStreamingMode(this.nDataLength);
								conn[this.Context].setRequestProperty(
										"Content-Type",
										"application/octet-stream");
							}
							conn[this.Context].setRequestProperty("User-Agent",
									UserAgentStr);
							this._timer = new Timer();
							this._timer.schedule(
									new Timeout(this, 2),
									CONNECTION_TIMEOUT_VALUE);
							OutputStream out = conn[this.Context]
									.getOutputStream();
							this._timer.cancel();
							this._timer.purge();
							out.write(this.data);
							out.flush();
							out.close();
							this._timer = new Timer();
							this._timer.schedule(
									new Timeout(this, 2),
									CONNECTION_TIMEOUT_VALUE);
							int responseCode = conn[this.Context]
									.getResponseCode();

							this._timer.cancel();
							this._timer.purge();
							if (responseCode == 200) {
								this._timer = new Timer();
								this._timer.schedule(new Timeout(
										this, 2),
										CONNECTION_TIMEOUT_VALUE);

								InputStream Stream = conn[this.Context]
										.getInputStream();
								this._timer.cancel();
								this._timer.purge();

								BufferedInputStream in = new BufferedInputStream(
										Stream);
								byte[] buf = readStreamWithTimeOut(in, 2);
								in.close();
								VelviviaLib.ServerResponse(buf, buf.length,
										this.Context);

							} else if (this.nErrorFromTimer == 0)
								VelviviaLib.ServerError(responseCode,
										this.Context);

						} catch (MalformedURLException e) {
							if (this.nErrorFromTimer == 0)
								VelviviaLib.ServerError(
										HttpURLConnection.HTTP_INTERNAL_ERROR,
										this.Context);

							conn[this.Context] = null;

						} catch (IOException e) {

							if (this.nErrorFromTimer == 0) {
								// The slot is cleared before retrying because TaServer_PostWithRef
								// drops any Context whose slot is still set.
								if (this.RefCount != 0
										&& refCountAllowed[this.Context] == 1) {

									conn[this.Context] = null;
									this.RefCount--;
									TaServer_PostWithRef(this.useUrlencoded,
											this.urlStr, this.data,
											this.nDataLength, this.Context,
											this.RefCount);
								} else {
									conn[this.Context] = null;
									VelviviaLib
											.ServerError(
													HttpURLConnection.HTTP_INTERNAL_ERROR,
													this.Context);
								}
							}
						} catch (NullPointerException e) {

							if (this.nErrorFromTimer == 0) {
								if (this.RefCount != 0
										&& refCountAllowed[this.Context] == 1) {
									conn[this.Context] = null;
									this.RefCount--;
									TaServer_PostWithRef(this.useUrlencoded,
											this.urlStr, this.data,
											this.nDataLength, this.Context,
											this.RefCount);
								} else {
									conn[this.Context] = null;
									VelviviaLib
											.ServerError(
													HttpURLConnection.HTTP_INTERNAL_ERROR,
													this.Context);
								}
							}
						} catch (IllegalStateException e) {
							if (this.nErrorFromTimer == 0) {
								if (this.RefCount != 0
										&& refCountAllowed[this.Context] == 1) {
									conn[this.Context] = null;
									this.RefCount--;
									TaServer_PostWithRef(this.useUrlencoded,
											this.urlStr, this.data,
											this.nDataLength, this.Context,
											this.RefCount);
								} else {
									conn[this.Context] = null;
									VelviviaLib
											.ServerError(
													HttpURLConnection.HTTP_INTERNAL_ERROR,
													this.Context);
								}
							}
						} catch (NoSuchElementException e) {
							if (this.nErrorFromTimer == 0) {
								if (this.RefCount != 0
										&& refCountAllowed[this.Context] == 1) {
									conn[this.Context] = null;
									this.RefCount--;
									TaServer_PostWithRef(this.useUrlencoded,
											this.urlStr, this.data,
											this.nDataLength, this.Context,
											this.RefCount);
								} else {
									conn[this.Context] = null;
									VelviviaLib
											.ServerError(
													HttpURLConnection.HTTP_INTERNAL_ERROR,
													this.Context);
								}
							}
						} finally {
							if (this._timer != null)
								this._timer.cancel();
							// Same ownership test as the GET path: only this attempt's own
							// connection is closed and released.
							if (conn[this.Context] != null && conn[this.Context] == this.connection) {
								conn[this.Context].disconnect();
								conn[this.Context] = null;
							}

						}
					}
				}
			}).start();

		}
	}

	/**
	 * Streams a download to VelviviaLib in 1024-byte chunks. It never retries (RefCount 0), and
	 * every failure ends in DlcError.
	 */
	public void TaServer_GetDLC(String urlStr, byte lpData[], int Context) {

		(new postThread(true, urlStr, lpData, 0, Context, 0) {

			// Posts the form data, then passes the response body chunk by chunk to
			// updateDlcRecievedSize.
			public void run() {

				HttpURLConnection connection = null;

				try {
					this.nErrorFromTimer = 0;

					URL url = new URL(this.urlStr);

					connection = (HttpURLConnection) url.openConnection();
					this.connection = connection;
					connection.setDoOutput(true);
					connection.setUseCaches(false);
					connection.setRequestMethod("POST");
					// data must be non-null: its length is the declared body size and the whole
					// array is written.
					connection.setFixedLengthStreamingMode(this.data.length);
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					connection.setRequestProperty("User-Agent", UserAgentStr);
					this._timer = new Timer();
					this._timer.schedule(
							new Timeout(this, 0),
							CONNECTION_TIMEOUT_VALUE);
					OutputStream out = connection.getOutputStream();
					this._timer.cancel();
					this._timer.purge();
					out.write(this.data);
					out.flush();
					out.close();

					// getContentLength waits for the response headers and yields -1 when the
					// server gives no length; it runs before getResponseCode, so the total size
					// and setDlcForDwnload reach VelviviaLib before the status is checked, even
					// for a status that later ends in DlcError.
					VelviviaLib.updateDlcTotalSize(this.Context,
							connection.getContentLength());
					VelviviaLib.setDlcForDwnload(this.Context);

					this._timer = new Timer();
					this._timer.schedule(
							new Timeout(this, 0),
							CONNECTION_TIMEOUT_VALUE);
					int responseCode = connection.getResponseCode();
					this._timer.cancel();
					this._timer.purge();

					// 206 is HTTP Partial Content, accepted alongside 200 so a ranged response is
					// streamed too.
					if ((responseCode == 200) || (responseCode == 206)) {

						this._timer = new Timer();
						this._timer.schedule(
								new Timeout(this, 0),
								CONNECTION_TIMEOUT_VALUE);
						InputStream Stream = connection.getInputStream();
						this._timer.cancel();
						this._timer.purge();
						BufferedInputStream in = new BufferedInputStream(Stream);
						byte[] buf = new byte[1024];
						int count;
						// An idle watchdog of DOWNLOAD_TIMEOUT_VALUE restarts after every chunk,
						// so a long download continues as long as no single read stalls for 30000
						// ms.
						this._timer = new Timer();
						this._timer.schedule(
								new Timeout(this, 0),
								this.DOWNLOAD_TIMEOUT_VALUE);
						while ((count = in.read(buf)) != -1) {
							// count, not buf.length, tells how many bytes of buf are valid, and
							// the same buffer is reused for the next read; for example a 2500-byte
							// body arrives as 1024, 1024 and 452 if each read fills the buffer.
							VelviviaLib.updateDlcRecievedSize(this.Context, buf,
									count);

							this._timer.cancel();
							this._timer.purge();
							this._timer = new Timer();
							this._timer.schedule(
									new Timeout(this, 0),
									this.DOWNLOAD_TIMEOUT_VALUE);
						}

						this._timer.cancel();
						this._timer.purge();
						in.close();
						// Called only after end of stream, once the watchdog is stopped.
						VelviviaLib.DlcOnloaded(this.Context);

					} else if (this.nErrorFromTimer == 0) {
						VelviviaLib.DlcError(this.Context);
					}
				} catch (MalformedURLException e) {
					if (this.nErrorFromTimer == 0)
						VelviviaLib.DlcError(this.Context);

				} catch (IOException e) {

					if (this.nErrorFromTimer == 0)
						VelviviaLib.DlcError(this.Context);

				} catch (NullPointerException e) {

					if (this.nErrorFromTimer == 0)
						VelviviaLib.DlcError(this.Context);
				} catch (IllegalStateException e) {
					if (this.nErrorFromTimer == 0)
						VelviviaLib.DlcError(this.Context);

				} catch (NoSuchElementException e) {
					if (this.nErrorFromTimer == 0)
						VelviviaLib.DlcError(this.Context);

				} finally {
					if (this._timer != null)
						this._timer.cancel();
					if (connection != null)
						connection.disconnect();
				}
			}
		}).start();
	}

	/**
	 * Posts data once, with no retry, and turns a 200 response holding JSON into IAPCheckSuccess;
	 * a timeout, non-200 status, exception or unreadable JSON field ends in IAPCheckFail.
	 */
	public void TaServer_VerifyIAP(String urlStr, byte lpData[], int Context) {

		(new postThread(true, urlStr, lpData, 0, Context, 0) {

			public void run() {

				HttpURLConnection connection = null;

				try {
					this.nErrorFromTimer = 0;

					URL url = new URL(this.urlStr);

					connection = (HttpURLConnection) url.openConnection();
					this.connection = connection;
					connection.setDoOutput(true);
					connection.setUseCaches(false);
					connection.setRequestMethod("POST");
					connection.setFixedLengthStreamingMode(this.data.length);
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");

					connection.setRequestProperty("User-Agent", UserAgentStr);

					this._timer = new Timer();
					this._timer.schedule(
							new Timeout(this, 1),
							CONNECTION_TIMEOUT_VALUE);

					OutputStream out = connection.getOutputStream();
					this._timer.cancel();
					this._timer.purge();

					out.write(this.data);
					out.flush();
					out.close();
					this._timer = new Timer();
					this._timer.schedule(
							new Timeout(this, 1),
							CONNECTION_TIMEOUT_VALUE);

					int responseCode = connection.getResponseCode();

					this._timer.cancel();
					this._timer.purge();

					if (responseCode == 200) {

						this._timer = new Timer();
						this._timer.schedule(
								new Timeout(this, 1),
								CONNECTION_TIMEOUT_VALUE);

						InputStream Stream = connection.getInputStream();
						this._timer.cancel();
						this._timer.purge();

						BufferedInputStream in = new BufferedInputStream(Stream);
						byte[] buf = readStreamWithTimeOut(in, 1);
						in.close();

						// The body is decoded as UTF-8 and must be a JSON object with fields
						// platform, gameId, verified and error; a missing field or one that cannot
						// be read as an int throws JSONException, handled below as a failure.
						String jsonstring = new String(buf, "UTF-8");

						JSONObject jObject = new JSONObject(jsonstring);

						int nPlatform = jObject.getInt("platform");

						int nGameId = jObject.getInt("gameId");

						int nVerified = jObject.getInt("verified");

						// Not read from the response; every successful check passes 1.
						int nCacheFile = 1;

						int nError = jObject.getInt("error");

						VelviviaLib.IAPCheckSuccess(nPlatform, nGameId, nVerified,
								nCacheFile, nError, this.Context);
					} else if (this.nErrorFromTimer == 0) {
						VelviviaLib.IAPCheckFail(this.Context);
					}

				} catch (MalformedURLException e) {
					if (this.nErrorFromTimer == 0)
						VelviviaLib.IAPCheckFail(this.Context);
				} catch (IOException e) {
					if (this.nErrorFromTimer == 0)
						VelviviaLib.IAPCheckFail(this.Context);
				} catch (NullPointerException e) {
					if (this.nErrorFromTimer == 0)
						VelviviaLib.IAPCheckFail(this.Context);
				} catch (IllegalStateException e) {

					if (this.nErrorFromTimer == 0)
						VelviviaLib.IAPCheckFail(this.Context);
				} catch (NoSuchElementException e) {
					if (this.nErrorFromTimer == 0)
						VelviviaLib.IAPCheckFail(this.Context);
				} catch (JSONException e) {
					if (this.nErrorFromTimer == 0)
						VelviviaLib.IAPCheckFail(this.Context);
				} finally {
					if (this._timer != null)
						this._timer.cancel();
					if (connection != null)
						connection.disconnect();
				}
			}
		}).start();
	}
	
	/**
	 * Reads the ANDROID_ID secure setting through the content resolver of Interface.getContext(),
	 * on the calling thread.
	 */
	public String TaServer_GetAndroidId() {
        
		return Settings.Secure.getString(Interface.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Holds one request's parameters and the state shared between its worker thread and its
	 * watchdog timer thread; the anonymous subclasses in each public method supply run().
	 */
	class postThread extends Thread {
		boolean useUrlencoded;
		String urlStr;
		byte[] data;
		int nDataLength;
		int Context;
		/**
		 * Replaced for every guarded step; the cancel methods stop whichever Timer is current.
		 */
		Timer _timer;
		/**
		 * 0 while the worker may report; the cancel methods set 1 before reporting so the worker's
		 * catch and non-200 branches stay silent.
		 */
		int nErrorFromTimer;
		/**
		 * This attempt's connection, which the cancel methods disconnect to unblock the worker.
		 */
		HttpURLConnection connection;
		/**
		 * Retries left; each retry passes it one lower to a new postThread, so this copy counts
		 * only for this attempt.
		 */
		int RefCount;

		/**
		 * Milliseconds allowed for each setup step: opening the output stream, reading the status,
		 * opening the input stream.
		 */
		int CONNECTION_TIMEOUT_VALUE = 30000;
		/**
		 * Milliseconds a body read may go without receiving data before the watchdog fires.
		 */
		int DOWNLOAD_TIMEOUT_VALUE = 30000;

		postThread(boolean useUrlencoded, String urlStr, byte[] data,
				int nDataLength, int Context, int RefCount) {
			this.useUrlencoded = useUrlencoded;
			this.urlStr = urlStr;
			this.data = data;
			this.nDataLength = nDataLength;
			this.Context = Context;
			this.RefCount = RefCount;
		}

		/**
		 * Runs on the timer thread. The flag is set before DlcError so the worker, failing once
		 * its connection is disconnected, does not report a second time.
		 */
		public void cancelDLC() {
			this.nErrorFromTimer = 1;
			VelviviaLib.DlcError(this.Context);
			this._timer.cancel();
			this._timer.purge();
			if (this.connection != null)
				this.connection.disconnect();
		}
		
		/**
		 * Same order as cancelDLC, reporting IAPCheckFail instead.
		 */
		public void cancelVerify() {
			this.nErrorFromTimer = 1;
			VelviviaLib.IAPCheckFail(this.Context);
			this._timer.cancel();
			this._timer.purge();

			if (this.connection != null)
				this.connection.disconnect();
		}

		/**
		 * Runs on the timer thread for plain GETs and POSTs and either starts the next attempt or
		 * reports 500, then ends this attempt.
		 */
		public void cancelGetOrPost() {
			this.nErrorFromTimer = 1;

			if (this.Context == -1) {

				// Context -1 has no slot, so the retry can start before this connection is closed.
				if (this.RefCount != 0) {
					this.RefCount--;
					retry();
				} else
					VelviviaLib.ServerError(
							HttpURLConnection.HTTP_INTERNAL_ERROR, this.Context);
				this._timer.cancel();
				this._timer.purge();
				if (this.connection != null)
					this.connection.disconnect();
			} else {
				// The slot is disconnected and cleared before retry(), since TaServer_GetWithRef
				// and TaServer_PostWithRef drop a Context whose slot is still set; after
				// TaServer_CancelPost the permit is 0 and this reports 500 instead.
				if (this.RefCount != 0 && refCountAllowed[this.Context] == 1) {
					this._timer.cancel();
					this._timer.purge();
					if (conn[this.Context] != null) {
						conn[this.Context].disconnect();
						conn[this.Context] = null;

					}
					this.RefCount--;

					retry();
				} else {

					VelviviaLib.ServerError(
							HttpURLConnection.HTTP_INTERNAL_ERROR, this.Context);
					this._timer.cancel();
					this._timer.purge();
					if (conn[this.Context] != null) {
						conn[this.Context].disconnect();
						conn[this.Context] = null;
					}
				}
			}
		}

		/**
		 * Sends the request again in the form it was made: a GET has no data, a POST has.
		 */
		void retry() {
			if (this.data == null)
				TaServer_GetWithRef(this.urlStr, this.Context, this.RefCount);
			else
				TaServer_PostWithRef(this.useUrlencoded, this.urlStr, this.data,
						this.nDataLength, this.Context, this.RefCount);
		}

		/**
		 * Collects the whole stream into memory under an idle watchdog of the given Timeout type;
		 * a 3000-byte body read in full chunks loops over 1024, 1024 and 952 bytes and returns one
		 * 3000-byte array.
		 */
		protected byte[] readStreamWithTimeOut(InputStream in, int type)
				throws IOException {

			byte[] buf = new byte[1024];
			int count;
			ByteArrayOutputStream out = new ByteArrayOutputStream(1024);

			this._timer = new Timer();
			this._timer.schedule(new Timeout(
					this, type),this.DOWNLOAD_TIMEOUT_VALUE);
			
			while ((count = in.read(buf)) != -1) {

				out.write(buf, 0, count);
				// Restarting the watchdog after each chunk makes the limit apply to the gap
				// between reads, not to the whole body.
				this._timer.cancel();
				this._timer.purge();
				this._timer = new Timer();
				this._timer.schedule(new Timeout(
						this, type),
						this.DOWNLOAD_TIMEOUT_VALUE);
			}
			
			// Stops the last watchdog so a finished read cannot fire a late cancel.
			this._timer.cancel();
			this._timer.purge();
			return out.toByteArray();
		}

		/**
		 * Watchdog task run on its Timer's thread after the scheduled delay, unless that Timer is
		 * cancelled first.
		 */
		class Timeout extends TimerTask {
			private postThread _task;
			private int type;

			public Timeout(postThread task, int nType) {
				this._task = task;
				this.type = nType;
			}

			@Override
			public void run() {

				try {
					// type 0 is the streamed-download path, 1 the verification POST and 2 plain
					// GET or POST; any other value makes the timeout do nothing.
					switch (this.type) {
					case 0:
						this._task.cancelDLC();
						break;
					case 1:
						this._task.cancelVerify();
						break;
					case 2:
						this._task.cancelGetOrPost();
						break;
					}
				} catch (NullPointerException e) {

				}
			}
		}
	}
}
