package com.vellafen.wiztom;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;

// Downloads the BGM list and app settings from the server, then continues startup.
class BgmListLoader extends Thread {
    final FullscreenActivity activity;

    BgmListLoader(final FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        InputStream bis = null;
        BufferedReader reader = null;
        HttpURLConnection httpConn = null;
        String[] listLines = new String[4096];
        this.activity.latestVersion = "";
        try {
            String urlPath = this.activity.URL_GET_BGM_LIST + "&unique_id=" + this.activity._uniqueId;

            if (this.activity._userHash.equals("")) {
                urlPath = urlPath + "&req_hash=1";
            }

            httpConn = (HttpURLConnection) new URL(urlPath).openConnection();
            httpConn.setConnectTimeout(30000);
            httpConn.setReadTimeout(30000);
            httpConn.setRequestMethod("GET");
            httpConn.setRequestProperty("Content-Type", "application/octet-stream");
            httpConn.setInstanceFollowRedirects(false);
            httpConn.setDoInput(true);
            httpConn.setUseCaches(false);
            httpConn.connect();
            bis = new BufferedInputStream(httpConn.getInputStream());
            reader = new BufferedReader(new InputStreamReader(bis));

            char[] response = new char[262145];
            String responseBuffer = "";
            int bytesRead = 0;
            int resultCount = 0;
            // The response is a list of '&'-separated fields; on a read error, whatever was collected is parsed
            try {
                while (bytesRead != -1) {
                    bytesRead = reader.read(response, 0, 262144);
                    if (bytesRead != -1) {
                        response[bytesRead] = '\u0000';
                        responseBuffer = responseBuffer + new String(response, 0, bytesRead);
                    }
                }

                StringTokenizer st = new StringTokenizer(responseBuffer + "&", "&");
                this.activity.logger.logLong("MyApplication", responseBuffer + "&");
                while (st.hasMoreTokens()) {
                    listLines[resultCount++] = st.nextToken();
                }
            } catch (Exception e) {
            } finally {
                reader.close();
            }

            int currentResultIndex = 0;
            for (int tokenIndex = 0; tokenIndex < resultCount && listLines[tokenIndex] != null; tokenIndex++) {
                switch (currentResultIndex) {
                    case 0:
                        this.activity.latestVersion = new String(listLines[tokenIndex]);
                        currentResultIndex++;
                        break;
                    case 1:
                        this.activity._currentVersion = new String(listLines[tokenIndex]);
                        if (this.activity.image_base_url.indexOf("image/") == -1) {
                            int dotIndex = this.activity._currentVersion.indexOf(".");
                            if (dotIndex != -1) {
                                String majorVersion = this.activity._currentVersion.substring(0, dotIndex) + ".0.0";
                                this.activity.image_base_url = this.activity.image_base_url + "dlfiles/" + majorVersion + "/image/";
                            }
                        }
                        currentResultIndex++;
                        break;
                    case 2:
                        this.activity.extraInfo = new String(listLines[tokenIndex]);
                        try {
                            PackageInfo pInfo = this.activity.getPackageManager().getPackageInfo(
                                    this.activity.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
                            String[] currentParts = new String(pInfo.versionName).split("\\.");
                            String[] latestParts = this.activity.latestVersion.split("\\.");
                            int currentVersionCode = (Integer.parseInt(currentParts[0]) * 10000)
                                    + (Integer.parseInt(currentParts[1]) * 100) + Integer.parseInt(currentParts[2]);
                            int latestVersionCode = (Integer.parseInt(latestParts[0]) * 10000)
                                    + (Integer.parseInt(latestParts[1]) * 100) + Integer.parseInt(latestParts[2]);
                            if (currentVersionCode < latestVersionCode) {
                                this.activity.showAlert("バージョンアップ",
                                        "新しいバージョンがリリースされています", false, 4);
                                if (reader != null) {
                                    try {
                                        reader.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                                if (bis != null) {
                                    try {
                                        bis.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                                if (httpConn != null) {
                                    try {
                                        httpConn.disconnect();
                                        return;
                                    } catch (Exception ignored) {
                                        return;
                                    }
                                }
                                return;
                            }
                            currentResultIndex++;
                            break;
                        } catch (PackageManager.NameNotFoundException e) {
                            this.activity.finish();
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException ignored) {
                                }
                            }
                            if (bis != null) {
                                try {
                                    bis.close();
                                } catch (IOException ignored) {
                                }
                            }
                            if (httpConn != null) {
                                try {
                                    httpConn.disconnect();
                                    return;
                                } catch (Exception ignored) {
                                    return;
                                }
                            }
                            return;
                        }
                    case 3:
                        // '_'-separated settings: campaign, flags, sender id, key, products and user hash
                        String[] appInfo = listLines[tokenIndex].split("_");
                        if (!appInfo[4].equals("")) {
                            this.activity._partyTrackAppId = Integer.parseInt(appInfo[4]);
                            this.activity._partyTrackAppKey = new String(appInfo[5]);
                        }

                        this.activity.directStart = appInfo[6].equals("1");
                        this.activity.showMenu = !appInfo[7].equals("1");
                        FullscreenActivity.senderId = new String(appInfo[8]);
                        try {
                            FullscreenActivity._publicKey = this.activity.decrypt(appInfo[9]);

                            for (int i = 0; i < 6; i++) {
                                String[] priceData = this.activity.decrypt(appInfo[i + 10]).split(",");
                                FullscreenActivity._product_ids[i] = new String(priceData[0]);
                                FullscreenActivity._product_prices[i] = Integer.parseInt(priceData[1]);
                            }

                            if (appInfo.length >= 17) {
                                this.activity.logger.logLong("MyApplication", "res_user_hash:" + appInfo[16]);
                                this.activity._userHash = new String(appInfo[16]);

                                if (this.activity._userHash != null) {
                                    SharedPreferences prefs = this.activity.getSharedPreferences("wizardry_pref", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor edit = prefs.edit();
                                    edit.putString("user_hash", this.activity._userHash);
                                    edit.commit();
                                } else {
                                    this.activity._userHash = new String("");
                                }
                            }
                        } catch (Exception e) {
                        }
                        currentResultIndex++;
                        tokenIndex++;
                        break;
                    case 4:
                        // Triples of name, id and count up to a "*" token
                        int bgmIndex = 0;
                        while (!listLines[tokenIndex].equals("*")) {
                            this.activity.p_TextBufferBgmMapping.texts[bgmIndex] = listLines[tokenIndex];
                            tokenIndex++;
                            this.activity.p_TextBufferBgmMapping.ids[bgmIndex] = Integer.parseInt(listLines[tokenIndex]);
                            tokenIndex++;
                            this.activity.p_TextBufferBgmMapping.counts[bgmIndex] = Integer.parseInt(listLines[tokenIndex]);
                            tokenIndex++;
                            bgmIndex++;
                            if (listLines[tokenIndex] == null) {
                                break;
                            }
                        }
                        currentResultIndex++;
                        this.activity._bgmCount = bgmIndex;
                        break;
                    case 5:
                        int imageIndex = 0;
                        while (listLines[tokenIndex].indexOf("*") != 0) {
                            this.activity._imageFiles[imageIndex] = listLines[tokenIndex];
                            imageIndex++;
                            tokenIndex++;
                            if (listLines[tokenIndex] == null) {
                                break;
                            }
                        }
                        this.activity.imageCount = imageIndex;
                        currentResultIndex++;
                        break;
                    default:
                        break;
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ignored) {
                }
            }
            if (httpConn != null) {
                try {
                    httpConn.disconnect();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            this.activity.logger.logLong("MyApplication", "Exceptionが発生しました。");
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ignored) {
                }
            }
            if (httpConn != null) {
                try {
                    httpConn.disconnect();
                } catch (Exception ignored) {
                }
            }
        } catch (Throwable t) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ignored) {
                }
            }
            if (httpConn != null) {
                try {
                    httpConn.disconnect();
                } catch (Exception ignored) {
                }
            }
            throw t;
        }

        if (this.activity.latestVersion.equals("")) {
            this.activity.showAlert("通信エラー", "通信エラーが発生しました", true, 2);
        } else if (this.activity.directStart) {
            this.activity.runOnUiThread(new ActivityRefreshTask(this));
        } else if (listLines != null) {
            this.activity.setupStorage();
        }
    }
}
