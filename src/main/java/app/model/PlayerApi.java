/*
 * Keeps a static, ordered list of API service base URLs and sends HTTPS GET requests on background
 * threads, posting each outcome to the main looper. init stores the context and calls
 * loadServices, which starts a chain of background threads: fetchServerList may replace the list
 * from a discovery endpoint, pingServices then times each service and reorders the list by latency
 * with a weighted shuffle among the fastest, and saveServices stores that order for the next
 * launch. fetchWithFallback reads serviceUrls and serviceIndex and moves the index on after
 * failures. checkImageUrl builds proxied image URLs from the same current service.
 */
package app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import app.listener.ConnectionListener;
import app.listener.NicknameListener;
import app.listener.NoStatsListener;

import com.blunix.statsforfaceit.Activities.MainActivity;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

public class PlayerApi {
    /**
     * Set by init before loading starts; loadServices, saveServices and the debug toasts read it.
     */
    static Context context;

    /**
     * Empty until loadServices fills it, so fetchWithFallback and checkImageUrl throw
     * IndexOutOfBoundsException if they run before init. Discovery and ping clear and refill this
     * same list object from their own threads.
     */
    private static List<String> serviceUrls = new ArrayList<String>();
    /**
     * Position in serviceUrls of the service used for requests. fetchWithFallback moves it forward
     * after an IOException and sets it back to 0 once the last service has failed. Discovery and
     * ping set it back to 0 when they replace the list, which may then be shorter.
     */
    private static int serviceIndex = 0;

    /**
     * Copied into serviceUrls by resetServices when no list has been saved yet.
     */
    private static final List<String> defaultServiceUrls = new ArrayList<>(Arrays.asList(
            "https://waw1.api-host.example/api/v2",
            "https://nyc1.api-host.example/api/v2",
            "https://sgp1.api-host.example/api/v2"
    ));

    /**
     * Returns a value from min to max inclusive: nextInt(max - min + 1) yields 0..max-min and min
     * shifts it, so (0, 5) gives one of 0 to 5. Throws unless max is greater than min.
     */
    private static int randomInt(int min, int max) {
        if (min >= max) {
            throw new IllegalArgumentException("max must be greater than min");
        }

        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }

    /**
     * Holds the latest fetchJson thread so that the next call can interrupt it.
     */
    static Thread fetchThread;

    /**
     * With useProxy on, the image URL is appended, encoded as one query value, after the current
     * service's checkImage path. serviceUrls.get throws if the list is empty.
     */
    public static String checkImageUrl(String originalValue) {
        if (!UserPrefs.useProxy) return originalValue;
        return serviceUrls.get(serviceIndex) + "/checkImage?url=" + Uri.encode(originalValue);
    }

    public static void init(Context context) {
        Log.v("discovery", "init");
        PlayerApi.context = context;

        loadServices();
    }

    /**
     * Fetches a full URL with a bearer Authorization header on a new thread and posts the body to
     * listener on the main thread. It does not use the service list, and on any exception it only
     * logs, so listener gets no call on failure.
     */
    public static void fetchJson(String url, NicknameListener listener) {
        // Interrupting the previous thread marks it as superseded, and that thread checks the flag
        // after its read before calling back.
        if (fetchThread != null) {
            fetchThread.interrupt();
        }

        fetchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    URL url2 = new URL(url);
                    HttpsURLConnection myConnection =
                            (HttpsURLConnection) url2.openConnection();
                    myConnection.setRequestMethod("GET");
                    myConnection.setRequestProperty("Authorization", "Bearer YOUR_API_TOKEN");
                    myConnection.setUseCaches(true);
                    myConnection.connect();
                    final BufferedReader reader = new BufferedReader(new
                            InputStreamReader(myConnection.getInputStream()));
                    final StringBuilder stringBuilder = new StringBuilder();
                    String line;

                    // readLine drops line breaks, so the listener gets the body with its lines
                    // joined and no separators; the other readers in this class behave the same
                    // way.
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    Log.v("response", stringBuilder.toString());

                    // A thread interrupted before this check posts nothing, so a newer fetchJson
                    // call silences an older one that is still reading.
                    if (!Thread.currentThread().isInterrupted()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResponse(stringBuilder.toString());
                            }
                        });
                    }

                    reader.close();
                } catch (Exception e) {
                    Log.v("response", e.toString());
                }
            }
        });

        fetchThread.start();
    }

    /**
     * The url argument is a path appended to the current service base. HttpURLConnection throws
     * FileNotFoundException for a 404 or 410 status, which reports notfounderror without a
     * retry. Any other IOException tries the next service, and connectionerror fires once all
     * services have failed.
     */
    public static void fetchWithFallback(final String url, final NicknameListener listener, final NoStatsListener notfounderror, final ConnectionListener connectionerror) {
        // The analytics event names the service about to be tried. Each retry calls this method
        // again, so one request that keeps failing logs one event per service tried.
        Bundle params = new Bundle();
        params.putString("url", serviceUrls.get(serviceIndex));
        MainActivity.analytics.logEvent("service", params);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                HttpsURLConnection myConnection = null;

                try {
                    // The base URL is read from serviceIndex when the thread runs, so a list
                    // replaced by discovery or ping in the meantime changes which service is used.
                    URL url2 = new URL(serviceUrls.get(serviceIndex) + url);
                    myConnection = (HttpsURLConnection) url2.openConnection();
                    myConnection.setRequestMethod("GET");
                    myConnection.setUseCaches(true);
                    myConnection.connect();
                    final BufferedReader reader = new BufferedReader(new
                            InputStreamReader(myConnection.getInputStream()));
                    final StringBuilder stringBuilder = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }

                    // In debug mode the raw body is shown in a toast, posted before the listener
                    // call, so it runs first on the main thread.
                    if (UserPrefs.debugMode) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "OK: " + stringBuilder.toString(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(stringBuilder.toString());
                        }
                    });

                    reader.close();
                } catch (FileNotFoundException e) {
                    final FileNotFoundException f = e;
                    Log.v("DISCOVERY ERR", "FileNotFoundException");

                    if (UserPrefs.debugMode) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "ERROR 2: " + f.toString(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    // myConnection is non-null here, because only getInputStream can throw
                    // FileNotFoundException in this block. Its error stream is null when the
                    // answer has no body.
                    InputStream errorStream = myConnection.getErrorStream();
                    // A missing error stream is replaced by an empty one, so the read below still
                    // runs and notfounderror still fires.
                    BufferedReader reader2 = new BufferedReader(new
                            InputStreamReader(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0])));
                    StringBuilder stringBuilder2 = new StringBuilder();

                    String line2 = null;
                    try {
                        while ((line2 = reader2.readLine()) != null) {
                            stringBuilder2.append(line2);
                        }

                        // notfounderror is posted whether or not the error body reads cleanly; the
                        // IOException branch below posts it as well.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                notfounderror.onNoStats();
                            }
                        });

                        reader2.close();
                    } catch (IOException e2) {
                        if (UserPrefs.debugMode) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "ERROR 3: " + f.toString(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                notfounderror.onNoStats();
                            }
                        });
                    } catch (Exception e3) {

                    }
                } catch (final IOException e) {
                    // Connection and read failures land here, as does a malformed base URL,
                    // because MalformedURLException is an IOException.
                    Log.v("DISCOVERY ERR", "IOException");
                    Log.v("resp9", e.toString());

                    if (UserPrefs.debugMode) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "ERROR 4: " + e.toString(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    // Example with three services: index 0 fails, then 1, then 2, then the index
                    // goes back to 0 and connectionerror fires. Each retry starts a new thread. On
                    // success the index stays put, so later calls keep using the service that
                    // answered.
                    if (serviceIndex + 1 < serviceUrls.size()) {
                        // The index moves on before the recursive call, which reads it to pick the
                        // next base.
                        serviceIndex++;
                        fetchWithFallback(url, listener, notfounderror, connectionerror);
                    } else {
                        serviceIndex = 0;

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                connectionerror.onConnectionError();
                            }
                        });
                    }

                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Hands over from discovery to the ping step on the thread that ran fetchServerList.
     */
    static void onFetchFinished() {
        pingServices();
    }

    // Moves a randomly picked item (weighted by its priority) to the front of items[start..end], then recurses on the rest.
    private static void weightedShuffle(List<PingResult> items, int start, int end) {
        int totalWeight = 0;
        for (int i = start; i <= end; i++) {
            totalWeight += items.get(i).getWeight();
        }
        // The extra 1 keeps max above min for randomInt even when every weight in the range is 0,
        // which would otherwise throw.
        totalWeight++;

        // Example with weights 3 and 1: the total is 5, so rand is 0 to 5. Values 0 to 2 keep the
        // first item, 3 swaps in the second, and 4 or 5 match no item, so the order stays as it
        // was.
        int rand = randomInt(0, totalWeight);
        int globalIndex = 0;

        for (int i = start; i <= end; i++) {
            globalIndex += items.get(i).getWeight();
            if (rand < globalIndex) {
                Collections.swap(items, start, i);
                break;
            }
        }

        // Stops once start reaches end - 1, and the final item takes the slot that is left.
        if (start + 1 < end) {
            weightedShuffle(items, start + 1, end);
        }
    }


    /**
     * Last step of the chain, run on the ping thread only when at least one service answered.
     */
    static void onPingFinished() {
        saveServices();
    }

    /**
     * Seeds serviceUrls with the defaults so requests have a base while discovery runs, then
     * starts discovery.
     */
    private static void resetServices() {
        serviceUrls.clear();

        for (String defserv : defaultServiceUrls) {
            serviceUrls.add(defserv);
        }

        fetchServerList();
    }

    /**
     * Expects a non-empty JSON array of strings. Any other answer, like a failed read, leaves the
     * list as it was, and the finally block still starts the ping.
     */
    private static void fetchServerList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Discovery uses this fixed URL, not a base from serviceUrls.
                    URL url = new URL("https://discovery.vendor.example/services");
                    HttpsURLConnection myConnection =
                            (HttpsURLConnection) url.openConnection();
                    myConnection.setUseCaches(true);
                    final BufferedReader reader = new BufferedReader(new
                            InputStreamReader(myConnection.getInputStream()));
                    final StringBuilder stringBuilder = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    Log.v("resp99", stringBuilder.toString());

                    if (UserPrefs.debugMode) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, stringBuilder.toString(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<String>>(){}.getType();
                    // A body that is not a JSON string array makes Gson throw JsonSyntaxException,
                    // a subclass of JsonParseException, which the second catch handles.
                    List<String> target = gson.fromJson(stringBuilder.toString(), listType);
                    if (target == null || target.isEmpty()) throw new JsonParseException("no services");

                    serviceUrls.clear();
                    serviceIndex = 0;
                    for (String element : target) {
                        serviceUrls.add(element);
                    }

                    reader.close();
                } catch(MalformedURLException e) {
                    Log.v("resp99", e.toString());
                    e.printStackTrace();
                } catch (IOException | JsonParseException e) {
                    Log.v("resp9", e.toString());
                    e.printStackTrace();
                } finally {
                    onFetchFinished();
                }
            }
        }).start();
    }

    /**
     * Restores the list written by saveServices; an absent key reads as "[]".
     */
    private static void loadServices() {
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.blunix.statsforfaceit", Context.MODE_PRIVATE);
        String json = sharedPrefs.getString("services", "[]");
        Gson gson = new Gson();
        Type listType = new TypeToken<List<String>>(){}.getType();

        List<String> target = gson.fromJson(json, listType);
        serviceUrls.clear();
        serviceUrls.addAll(target);

        // With nothing saved the defaults are used. Otherwise the saved order stays in effect
        // while discovery refreshes it, and both branches go on to fetchServerList.
        if (target.size() == 0) {
            resetServices();
        } else {
            fetchServerList();
        }
    }

    /**
     * Times each service's ping endpoint in turn on one background thread, then rebuilds
     * serviceUrls from the services that answered with a readable body.
     */
    private static void pingServices() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<PingResult> results = new ArrayList<PingResult>();

                for (final String service : serviceUrls) {
                    try {
                        URL url = new URL(service + "/ping");
                        // The clock stops once getInputStream returns, so elapsed covers
                        // connecting and the response headers; the body lines are read after it
                        // stops.
                        long start = System.currentTimeMillis();
                        URLConnection myConnection =
                                url.openConnection();
                        // Caching is off so a stored response cannot stand in for a real round
                        // trip.
                        myConnection.setUseCaches(false);
                        final BufferedReader reader = new BufferedReader(new
                                InputStreamReader(myConnection.getInputStream()));
                        final long elapsed = System.currentTimeMillis() - start;
                        final StringBuilder stringBuilder = new StringBuilder();
                        String line;

                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                        }

                        if (UserPrefs.debugMode) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, service + " " + elapsed + "ms", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        Gson gson = new Gson();
                        try {
                            // A body without a priority key leaves the int at 0, which gives the
                            // service weight 0. A body Gson cannot parse, or the literal null,
                            // makes this line throw, and the service is left out of the results.
                            PriorityResponse target = gson.fromJson(stringBuilder.toString(), PriorityResponse.class);
                            results.add(new PingResult(service, elapsed, target.getPriority()));
                        } catch (Exception e5) {
                            // JSON error
                        }

                        reader.close();
                    } catch(final MalformedURLException e) {
                        e.printStackTrace();

                        if (UserPrefs.debugMode) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "PING ERROR 1: " + e.toString(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (final IOException e) {
                        // A service that fails to connect adds no result, so it drops out of the
                        // rebuilt list.
                        e.printStackTrace();

                        if (UserPrefs.debugMode) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "PING ERROR 2: " + e.toString(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (final IllegalStateException e2) {
                        if (UserPrefs.debugMode) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "PING ERROR 3: " + e2.toString(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }

                // With no results, the list, the index and the saved copy stay as they were.
                if (results.size() > 0) {
                    // Sorts fastest first by PingResult.compareTo.
                    Collections.sort(results);

                    // Services within 20% of the fastest latency are shuffled by priority
                    long minLimit = (long)(results.get(0).getLatencyMs() * 1.2f);

                    // Example: latencies 100, 110 and 130 give a limit of 120 and endIndex 1, so
                    // only the first two are shuffled. Because the list is sorted, the last index
                    // within the limit closes a run that starts at 0.
                    int endIndex = 0;
                    for (int i = 1; i < results.size(); i++) {
                        if (results.get(i).getLatencyMs() <= minLimit) {
                            endIndex = i;
                        }
                    }
                    // endIndex 0 means no other service is within the limit, so the order stays
                    // purely by latency.
                    if (endIndex != 0) {
                        weightedShuffle(results, 0, endIndex);
                    }

                    // Services missing from results, because they failed or had unreadable bodies,
                    // are dropped here.
                    serviceUrls.clear();
                    serviceIndex = 0;
                    for (PingResult result: results) {
                        serviceUrls.add(result.getUrl());
                    }

                    onPingFinished();
                }
            }
        }).start();
    }

    /**
     * Stores serviceUrls as a JSON string array under the key loadServices reads. commit writes
     * synchronously on the calling thread, which here is the ping thread.
     */
    private static void saveServices() {
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.blunix.statsforfaceit", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(serviceUrls);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("services", json);
        editor.commit();
    }
}
