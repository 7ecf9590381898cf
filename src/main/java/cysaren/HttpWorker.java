/*
 * Runs HTTP POST exchanges with the server on its own thread, driven by the mode flags and the
 * screen set before start. run() picks one of two loops from syncMode. In sync mode it makes a
 * request every 30 seconds while Config.ready is set. Otherwise it repeats requests until one is
 * answered, then waits Config.refreshInterval seconds and repeats, or ends when that interval is 0
 * or less. performRequest() chooses the command and body size, writes a PacketHeader plus body,
 * checks the reply header and hands the body to BaseScreen or the screen. The static counters are
 * shared by every worker.
 */
package cysaren;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// HTTP通讯线程类实现
public final class HttpWorker extends Thread {
    /**
     * Raised when run() starts and lowered when it ends, so it counts workers currently inside
     * run().
     */
    private static int runningCount = 0;
    /**
     * Raised only after a reply whose header matched and whose body arrived in full; bytesReceived
     * adds that body's length.
     */
    private static int successCount = 0;
    private static int bytesReceived = 0;

    /**
     * Supplies the command and request body and reads the reply when no background mode is set;
     * run() clears it on exit.
     */
    protected BaseScreen screen = null;
    /**
     * Read once at the top of run(), so changing it later does not switch loops.
     */
    protected boolean syncMode = false;
    /**
     * Checked before syncMode and adImageMode, so once a sync reply sets it the next request is a
     * heartbeat; the heartbeat reply clears it again.
     */
    protected boolean heartbeatMode = false;
    /**
     * Ends both loops within about a second; set here on stop conditions and alerts, and may also
     * be set from outside the worker.
     */
    protected boolean stopped = false;
    /**
     * Counts the one-second sleeps of the current wait so that stopped is checked between them.
     */
    private int waitCounter = 0;
    /**
     * Cleared only when BaseScreen.readAdImage reports success.
     */
    protected boolean adImageMode = false;

    /**
     * Shared by every worker and reset by any fully read reply, so it counts failed exchanges in a
     * row.
     */
    private static int errorCount = 0;

    public final void run() {
        ++runningCount;
        try {
            if (!syncMode) {
                while (true) {
                    if (stopped) {
                        break;
                    }
                    // True when a reply was accepted, and also when a background mode finds
                    // Config.ready unset, which ends or pauses this loop without any network use.
                    if (performRequest()) {
                        // Example: refreshInterval 10 gives up to ten one-second sleeps before the
                        // next request.
                        if (Config.refreshInterval > 0) {
                            waitCounter = 0;
                            while (!stopped && waitCounter++ < Config.refreshInterval) {
                                Thread.sleep(1000L);
                            }
                            continue;
                        }
                        // An interval of 0 or less makes this a single successful exchange.
                        break;
                    }
                    // A failed or unanswered request is retried after one second; a requestType of
                    // 0 has already set stopped, so the loop exits.
                    if (!stopped) {
                        Thread.sleep(1000L);
                    }
                }
            } else {
                // performRequest's result is ignored here; a sync reply turns on heartbeatMode, so
                // cycles alternate sync and heartbeat requests 30 seconds apart.
                while (!stopped) {
                    if (Config.ready) {
                        performRequest();
                    }
                    waitCounter = 0;
                    while (!stopped && waitCounter++ < 30) {
                        Thread.sleep(1000L);
                    }
                }
            }
        } catch (Exception exc) {
            // Any exception, including an interrupted sleep or a failed close, ends the thread.
            exc.printStackTrace();
        }
        screen = null;
        --runningCount;
    }

    // 执行HTTP请求
    private boolean performRequest() throws IOException {
        boolean gotResponse = false;
        short serviceKind = 0;
        short requestType = 0;
        int requestSize = 0;

        // Order matters: heartbeat is tested first, then sync, then ad image, then the screen.
        if (heartbeatMode) {
            if (!Config.ready) {
                return true;
            }
            requestType = 2301;
            serviceKind = 0;
            // requestSize feeds Content-Length and the header's bodyLength, so it has to equal the
            // bytes the matching writer below produces.
            requestSize = 11;
        } else if (syncMode) {
            if (!Config.ready) {
                return true;
            }
            requestType = 1503;
            serviceKind = 0;
            requestSize = BaseScreen.syncRequestSize();
        } else if (adImageMode) {
            if (!Config.ready) {
                return true;
            }
            requestType = 3101;
            serviceKind = 0;
            requestSize = 10;
        } else if (screen != null) {
            // A closable screen while Config.ready is unset sends a login request as service kind
            // 1 instead of its own command.
            if (screen.isClosable() && !Config.ready) {
                requestType = 21;
                serviceKind = 1;
                requestSize = BaseScreen.loginRequestSize();
            } else {
                requestType = screen.getCommand();
                serviceKind = screen.getServiceKind();
                requestSize = screen.getRequestSize();
            }
        }

        // Reached with 0 when there is no screen or the screen's command is 0; stopping here makes
        // run() leave its loop.
        if (requestType == 0) {
            stopped = true;
            return false;
        }

        if (screen != null) {
            screen.startWaiting();
        }

        HttpConnection conn = null;
        InputStream inStream = null;
        OutputStream outStream = null;

        try {
            String serverUrl;
            // Network mode 0 connects through a fixed gateway and names the real host in the
            // X-Online-Host header below; other modes connect to the host directly. Service kind 3
            // uses its own host and path.
            if (Config.networkMode == 0) {
                if (serviceKind == 3) {
                    serverUrl = "http://10.0.0.172:80" + "/szx_wap/wapgatewaypaydispatch.do";
                } else {
                    serverUrl = "http://" + "10.0.0.172:80";
                }
            } else if (serviceKind == 0) {
                serverUrl = "http://" + BaseScreen.serverUrl;
            } else if (serviceKind == 3) {
                serverUrl = "http://" + "wap.99bill.com" + "/szx_wap/wapgatewaypaydispatch.do";
            } else {
                serverUrl = "http://" + "203.0.113.10:80";
            }

            // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions.
            conn = (HttpConnection) Connector.open(serverUrl, 3, true);
            conn.setRequestMethod("POST");
            if (Config.networkMode == 0) {
                if (serviceKind == 0) {
                    conn.setRequestProperty("X-Online-Host", BaseScreen.serverUrl);
                } else if (serviceKind == 3) {
                    conn.setRequestProperty("X-Online-Host", "wap.99bill.com");
                } else {
                    conn.setRequestProperty("X-Online-Host", "203.0.113.10:80");
                }
            }
            // Service kind 3 carries only a form-encoded body; other kinds add the packet header,
            // e.g. a heartbeat declares PacketHeader.SIZE + 11 bytes.
            if (serviceKind == 3) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", Integer.toString(requestSize));
            } else {
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setRequestProperty("Content-Length", Integer.toString(PacketHeader.SIZE + requestSize));
            }

            // 发送请求
            outStream = conn.openOutputStream();
            DataOutputStream dos = new DataOutputStream(outStream);
            PacketHeader packetHeader = new PacketHeader();
            // Kinds below 3 get the header; its magic and command are checked again on the reply.
            if (serviceKind < 3) {
                packetHeader.magic = 4386;
                packetHeader.clientId = Config.clientId;
                packetHeader.command = requestType;
                packetHeader.bodyLength = requestSize;
                packetHeader.write(dos);
            }

            // 写入请求数据
            if (heartbeatMode) {
                BaseScreen.writeStatus(dos);
            } else if (syncMode) {
                BaseScreen.writeSyncRequest(dos);
            } else if (adImageMode) {
                BaseScreen.writeAdRequest(dos);
            } else if (screen != null) {
                if (serviceKind == 1) {
                    screen.writeLoginRequest(dos);
                } else {
                    screen.saveState(dos);
                }
            }

            // 检查响应码
            int responseCode = conn.getResponseCode();
            // A non-200 status shows one of three alert texts, the 504 one without the code, and
            // stops the worker unless it was already stopped.
            if (responseCode != 200) {
                if (!stopped) {
                    String errorMsg = "";
                    if (responseCode == 504) {
                        errorMsg = "\u7f51\u7edc\u8fde\u63a5\u8d85\u65f6, \u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc\u8bbe\u7f6e, \u6216\u7a0d\u5019\u91cd\u8bd5!\r\n";
                    } else if (responseCode > 200) {
                        errorMsg = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25, \u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc\u8bbe\u7f6e, \u6216\u7a0d\u5019\u91cd\u8bd5!\r\n" + "\u9519\u8bef\u53f7: " + Integer.toString(responseCode);
                    } else {
                        errorMsg = "\u5efa\u7acb\u8fde\u63a5\u5931\u8d25, \u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc\u72b6\u6001\u548c\u8bbe\u7f6e, \u6216\u7a0d\u5019\u91cd\u8bd5!\r\n" + "\u9519\u8bef\u53f7: " + Integer.toString(responseCode);
                    }
                    if (errorMsg.length() > 0) {
                        if (screen != null) {
                            screen.connecting = false;
                        }
                        BaseScreen.showAlert(errorMsg, screen, 200);
                        stopped = true;
                    }
                }
            } else if (!stopped) {
                inStream = conn.openInputStream();

                // Kind 3 replies have no packet header and go straight to the screen; a nonzero
                // kind only comes from the screen branch, so screen is set here.
                if (serviceKind == 3) {
                    DataInputStream dis = new DataInputStream(inStream);
                    if (screen.loadState(dis, this)) {
                        gotResponse = true;
                    }
                } else {
                    // 读取报文头
                    int totalRead = 0;
                    byte[] headerBuf = new byte[PacketHeader.SIZE];
                    int read;
                    // Collects the header across partial reads; a read of 0 or -1, or a stop,
                    // leaves totalRead short and the reply is dropped.
                    for (; totalRead < PacketHeader.SIZE && (read = inStream.read(headerBuf, totalRead, PacketHeader.SIZE - totalRead)) > 0 && !stopped; totalRead += read) {
                    }

                    if (totalRead == PacketHeader.SIZE && !stopped) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(headerBuf);
                        DataInputStream dis = new DataInputStream(bais);
                        packetHeader.read(dis);

                        // A valid reply echoes the magic and uses the next command number, e.g.
                        // 1503 expects 1504 and 2301 expects 2302.
                        if (packetHeader.magic == 4386 && packetHeader.command == requestType + 1) {
                            // 读取报文内容
                            byte[] bodyBuf = readBody(inStream, packetHeader.bodyLength);
                            totalRead = bodyBuf.length;

                            // readBody can return fewer bytes than bodyLength, so a truncated body
                            // is rejected here.
                            if (totalRead == packetHeader.bodyLength && !stopped) {
                                bais = new ByteArrayInputStream(bodyBuf);
                                dis = new DataInputStream(bais);

                                if (heartbeatMode) {
                                    heartbeatMode = false;
                                    BaseScreen.readQuotes(dis);
                                } else if (syncMode) {
                                    BaseScreen.readSyncReply(dis);
                                    gotResponse = true;
                                    heartbeatMode = true;
                                } else if (adImageMode) {
                                    // The worker stops only when the image was read; gotResponse
                                    // is set either way.
                                    if (BaseScreen.readAdImage(dis)) {
                                        stopped = true;
                                        adImageMode = false;
                                    }
                                    gotResponse = true;
                                } else if (screen != null) {
                                    // Login replies and commands below 100 leave gotResponse
                                    // false, so run() retries after one second unless stopped gets
                                    // set.
                                    if (serviceKind == 1 || requestType < 100) {
                                        screen.readLoginResponse(dis, this);
                                    } else if (screen.loadState(dis, this)) {
                                        gotResponse = true;
                                    }
                                }

                                ++successCount;
                                bytesReceived += totalRead;
                                // Only errors in a row count toward the alert.
                                errorCount = 0;

                                if (screen != null) {
                                    screen.connecting = false;
                                    // The whole screen is repainted so the new data and the
                                    // cleared connecting state show.
                                    MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
                                }
                            }
                        }
                    }
                }
                if (screen != null) {
                    screen.stopWaiting();
                }
            }
        } catch (Exception exc) {
            ++errorCount;
            if (errorCount > 3) {
                String errMsg = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25:" + exc.getMessage();
                String msg = errMsg + "\u8bf7\u68c0\u67e5:\r\n" + "(1).\u8bf7\u786e\u8ba4\u63d2\u5165SIM\u5361\u5e76\u80fd\u6b63\u5e38\u8054\u7f51\u3002\r\n" + "(2)GPRS\u662f\u5426\u5f00\u901a\u3002\u6216\u8005\u6309\u7167\u8bf4\u660e\u4e66\u68c0\u67e5\u63a5\u5165\u70b9\u8bbe\u7f6e\u3002\r\n" + "(3).\u8bf7\u5728\u9009\u9879\u4e2d\u9009\u62e9\u5bf9\u5e94\u5185\u5bb9\u6539\u53d8\u540e\u91cd\u8bd5\u3002";
                String fullMsg = msg + "\r\n" + "(4).\u8bf7\u81f4\u7535\u624b\u673a\u5382\u5546\u5ba2\u670d\uff0c\u68c0\u67e5\u624b\u673a\u8054\u7f51\u60c5\u51b5\u3002\r\n" + "(5).\u8bf7\u81f4\u753510086\uff0c\u68c0\u67e5\u624b\u673a\u8054\u7f51\u60c5\u51b5\u3002";
                if (screen != null) {
                    screen.connecting = false;
                }
                BaseScreen.showAlert(fullMsg, screen, 200);
                stopped = true;
                errorCount = 0;
            }
        } finally {
            if (inStream != null) {
                inStream.close();
            }
            if (outStream != null) {
                outStream.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return gotResponse;
    }

    // 按实际到达的数据分块读取报文内容
    private byte[] readBody(InputStream in, int length) throws IOException {
        int chunkSize = Math.min(length, 4096);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int total = 0;
        int read;
        while (total < length && (read = in.read(chunk, 0, Math.min(chunk.length, length - total))) > 0 && !stopped) {
            out.write(chunk, 0, read);
            total += read;
        }
        return out.toByteArray();
    }
}
