/*
 * Builds and sends the client's signaling packets for authentication, calls, video rooms, push
 * tokens and chat, and also makes image thumbnails, posts call trace statistics over HTTP and
 * creates a TLS socket factory. Each packet sender fills a ServicePacket of one RequestType with
 * key/value pairs and hands it to the client's connection worker. Request ids come from the
 * caller, or, for authentication, call stop and video room end, from the counter in
 * RequestRegistry, which is bumped under RequestRegistry.requestLock. sendChatMessage relies on
 * getImageAspectRatio to fill photo and video ratios. Every method is static and the class holds
 * no fields, so all shared state lives in the client and RequestRegistry.
 */
package app.signaling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import app.protocol.RequestType;
import app.protocol.ServicePacket;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignalingRequests {

	public static void sendAuthentication(MilatroClient client) {
		ServicePacket p = new ServicePacket(RequestType.AUTHEN);
		p.put("accesstoken", client.getSessionToken());
		// The increment and the read happen inside the lock, so two threads sending at once never
		// put the same counter value into their packets; the pre-increment means the new value,
		// not the old one, is sent.
		synchronized (RequestRegistry.requestLock) {
			p.put("requestId", ++RequestRegistry.requestCounter);
		}
		p.put("sdkVersion", "1.1.8");
		
        WindowManager wm = (WindowManager) client.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getSize exists only from API 13 (HONEYCOMB_MR2), so older devices fall back to the
        // separate width and height getters of the display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
		
		// Sent as width, "x", then height; a 1080 by 1920 display yields "1080x1920".
		p.put("screenSize", size.x + "x" + size.y);
		p.put("platformVersion", Build.VERSION.RELEASE);
		p.put("deviceName", Build.MODEL);
        // The same platform code 2 appears as deviceType in the push token packets and as platform
        // in the call trace body.
        p.put("platform", 2);
        p.put("deviceId", client.getDeviceId());
		// When this branch runs, a new session id is built from the device id and the current
		// milliseconds. It is handed to client.setToken before it goes into the packet.
		if (!client.isReconnecting()) {
            // For a device id "abc" and a clock reading of 123456 ms the id becomes "abc-123456".
            String sessionId = client.getDeviceId() + "-" + System.currentTimeMillis();
            client.setToken(sessionId);
            p.put("sessionId", sessionId);
        } else {
            // On reconnect no new id is made; whatever client.getToken() holds is sent again,
            // which this method itself sets on a fresh connection.
            p.put("sessionId", client.getToken());
        }
		// As in every sender here, nothing is sent and nothing is reported when client.getConnectionWorker() is
		// null.
		if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(p);
        }
	}
	
	public static void sendCallStop(MilatroClient client, String callId) {
		ServicePacket p = new ServicePacket(RequestType.CALL_STOP);
		synchronized (RequestRegistry.requestLock) {
			// Draws from the same locked counter as sendAuthentication, so ids issued by these
			// self-numbering senders never repeat among themselves.
			p.put("requestId", ++RequestRegistry.requestCounter);
		}
		p.put("callId", callId);
		if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(p);
        }
	}

    public static void sendVideoRoomEndCall(MilatroClient client, String roomId) {
        ServicePacket p = new ServicePacket(RequestType.VIDEO_ROOM_END_CALL);
        synchronized (RequestRegistry.requestLock) {
            p.put("requestId", ++RequestRegistry.requestCounter);
        }
        // The room id travels under the key "callId", the same key sendCallStop uses for a call
        // id.
        p.put("callId", roomId);
        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(p);
        }
    }

	public static void sendCallState(MilatroClient client, int requestId, String callId, int code) {
		ServicePacket p = new ServicePacket(RequestType.CALL_STATE);
		// From here on, every ServicePacket sender takes its requestId from the caller instead of
		// RequestRegistry, so numbering those packets is the caller's job.
		p.put("requestId", requestId);
		p.put("callId", callId);
		p.put("code", code);
        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(p);
        }
	}

    public static void sendVideoRoomCallState(MilatroClient client, int requestId, String callId, int code) {
        ServicePacket p = new ServicePacket(RequestType.VIDEO_ROOM_CALL_STATE);
        p.put("requestId", requestId);
        p.put("callId", callId);
        p.put("code", code);
        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(p);
        }
    }
	
	public static void sendCallInfo(int requestId, MilatroClient client, JSONObject callInfo, String callId) {
		ServicePacket p = new ServicePacket(RequestType.CALL_INFO);
		p.put("requestId", requestId);
		p.put("callId", callId);
		p.put("info", callInfo);
        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(p);
        }
	}

	public static void sendPushDeviceTokenRegister(MilatroClient client, String token, String pkgName, int requestId) {
		ServicePacket p = new ServicePacket(RequestType.PUSH_DEVICE_TOKEN_REGISTER);
		p.put("requestId", requestId);
		p.put("deviceType", 2);
		// Registration always sends production and voip as true; the caller cannot change either.
		p.put("production", true);
		p.put("voip", true);
		p.put("packageName", pkgName);
		p.put("deviceToken", token);
        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(p);
        }
	}

	public static void sendPushDeviceTokenUnregister(MilatroClient client, String token, String pkgName, String userId, 
			int projectId, int requestId) {
		ServicePacket p = new ServicePacket(RequestType.PUSH_DEVICE_TOKEN_UNREGISTER);
		p.put("requestId", requestId);
		p.put("deviceType", 2);
		p.put("packageName", pkgName);
		p.put("deviceToken", token);
		// Unlike registration, unregistering carries projectId and userId and sends neither
		// production nor voip.
		p.put("projectId", projectId);
		p.put("userId", userId);
        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(p);
        }
	}

	public static void sendHold(MilatroClient client, int requestId, String callId, boolean isHold) {
		ServicePacket p = new ServicePacket(RequestType.HOLD);
		p.put("requestId", requestId);
		p.put("callId", callId);
		p.put("hold", isHold);
		if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(p);
        }
	}

	/********************************** Chat **************************************************/
	
	public static void sendChatMessage(MilatroClient client, int requestId, Message stMsg) {
		// Builds a nested JSON message with shared fields first, then one sub-object chosen by the
		// message type, then optional metadata; the finished object becomes the packet's "message"
		// field.
		ServicePacket servicePacket = new ServicePacket(RequestType.CHAT_MESSAGE);
		servicePacket.put("requestId", requestId);
		
		JSONObject msg = new JSONObject();
		try {
			// The same text is written under both "content" and "text".
			msg.put("content", stMsg.getText());
			msg.put("text", stMsg.getText());
			msg.put("messageType", stMsg.getType().getValue());
			
			JSONObject current;
			
			// Each listed type adds exactly one sub-object under its own key; any other type falls
			// to default and sends only the shared fields.
			switch (stMsg.getType()) {
			case PHOTO:
				current = new JSONObject();
				current.put("filePath", stMsg.getFileUrl());
				current.put("thumbnail", stMsg.getThumbnailUrl());
				// The ratio is measured from the local file when a path exists; a 4000 by 3000
				// photo gives about 1.333. Without a local path the ratio already stored on the
				// message is used.
				if (stMsg.getFilePath() != null && stMsg.getFilePath().length() > 0) {
					current.put("ratio", getImageAspectRatio(stMsg.getFilePath()));
				} else {
					current.put("ratio", stMsg.getImageRatio());
				}
				msg.put("photo", current);
				break;
			case VIDEO:
				current = new JSONObject();
				current.put("filePath", stMsg.getFileUrl());
				current.put("thumbnail", stMsg.getThumbnailUrl());
				// For video the local thumbnail image is measured, not the video itself.
				if (stMsg.getThumbnail() != null && stMsg.getThumbnail().length() > 0) {
					current.put("ratio", getImageAspectRatio(stMsg.getThumbnail()));
				} else {
					current.put("ratio", stMsg.getImageRatio());
				}
				current.put("duration", stMsg.getDuration());
				msg.put("video", current);
				break;
			case AUDIO:
				JSONObject audio = new JSONObject();
				audio.put("filePath", stMsg.getFileUrl());
				audio.put("duration", stMsg.getDuration());
				msg.put("audio", audio);
				break;
			case FILE:
				JSONObject file = new JSONObject();
				file.put("filePath", stMsg.getFileUrl());
				file.put("filename", stMsg.getFileName());
				file.put("length", stMsg.getFileLength());
				msg.put("file", file);
				break;
			case LOCATION:
				current = new JSONObject();
				current.put("lat", stMsg.getLatitude());
				current.put("lon", stMsg.getLongitude());
				msg.put("location", current);
				break;
			case CONTACT:
				current = new JSONObject();
				current.put("vcard", stMsg.getContact());
				msg.put("contact", current);
				break;
			case STICKER:
				current = new JSONObject();
				current.put("category", stMsg.getStickerCategory());
				current.put("name", stMsg.getStickerName());
				msg.put("sticker", current);
				break;
			default:
				break;
			}
			
			JSONObject customData = stMsg.getCustomData();
			if (customData != null) {
				msg.put("metadata", customData);
			}
		} catch (JSONException e) {
			// Only the stack trace is printed; msg keeps whatever was put before the failure and
			// is still attached and sent below.
			e.printStackTrace();
		}
		
		servicePacket.put("message", msg);
		// The type value appears twice, inside the message as messageType and at packet level as
		// type.
		servicePacket.put("type", stMsg.getType().getValue());
		servicePacket.put("convId", stMsg.getConversationId());
		servicePacket.put("localDbId", stMsg.getLocalId());

		if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(servicePacket);
        }
	}
	
	public static void sendChatMessageReport(MilatroClient client, int requestId, Message msg, int status) {
		ServicePacket servicePacket = new ServicePacket(RequestType.CHAT_MESSAGE_REPORT);
		// The report names the last message by its sequence and creation time, so one packet
		// covers a conversation up to that message.
		servicePacket.put("lastMsgSeq", msg.getSequence());
		servicePacket.put("lastMsgTimestamp", msg.getCreatedAt());
		servicePacket.put("status", status);
		servicePacket.put("convId", msg.getConversationId());
		servicePacket.put("requestId", requestId);

		if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(servicePacket);
        }
	}
	
	public static void sendChatConversationLoad(int requestId, MilatroClient client, long updatedAtGreaterThan, 
			long updatedAtSmallerThan, int count, boolean allowToLoadHistory, boolean unread) {
		ServicePacket servicePacket = new ServicePacket(RequestType.CHAT_CONVERSATION_LOAD);
		servicePacket.put("lastUpdateGreater", updatedAtGreaterThan);
		servicePacket.put("lastUpdateSmaller", updatedAtSmallerThan);
		servicePacket.put("limit", count);
		servicePacket.put("requestId", requestId);
		// These flags are added only when true; a false argument leaves the key out instead of
		// sending false.
		if (allowToLoadHistory) {
			servicePacket.put("loadAllConversations", true);
		}
		if (unread) {
			servicePacket.put("unread", true);
		}

		if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(servicePacket);
        }
	}
	
	public static void sendChatMessageLoad(int requestId, MilatroClient client, String conversationId, long sequenceGreaterThan,
			long sequenceSmallerThan, int count, String sort, int loadDeletedMessage,
			int loadDeletedMessageContent, boolean allowToLoadHistory) {
		ServicePacket servicePacket = new ServicePacket(RequestType.CHAT_MESSAGE_LOAD);
		servicePacket.put("requestId", requestId);
		servicePacket.put("seqGreater", sequenceGreaterThan);
		servicePacket.put("seqSmaller", sequenceSmallerThan);
		servicePacket.put("convId", conversationId);
		servicePacket.put("sort", sort);
		servicePacket.put("limit", count);
		servicePacket.put("loadDeletedMessage", loadDeletedMessage);
		servicePacket.put("loadDeletedMessageContent", loadDeletedMessageContent);
		// The key is present only when true, so its value is always true when sent.
		if (allowToLoadHistory) {
			servicePacket.put("allowToLoadHistory", allowToLoadHistory);
		}

		if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(servicePacket);
        }
	}
	
	public static void sendGetConversation(int requestId, MilatroClient client, String convIds) {
		ServicePacket servicePacket = new ServicePacket(RequestType.GET_CONVERSATION);
		servicePacket.put("convIds", convIds);
		servicePacket.put("requestId", requestId);

		if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(servicePacket);
        }
	}
	
	public static void sendChatAgentResponse(MilatroClient client, int requestId, String convId, boolean accept, int queueId) {
		ServicePacket servicePacket = new ServicePacket(RequestType.CHAT_AGENT_RESPONSE);
		servicePacket.put("requestId", requestId);
		servicePacket.put("convId", convId);
		servicePacket.put("answer", accept);
		// The queueId argument goes under the key "channelType".
		servicePacket.put("channelType", queueId);

		if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(servicePacket);
        }
	}

	public static void sendChatBlockUser(MilatroClient client, int requestId, String blockUser, String blockGroupInvite) {
		ServicePacket servicePacket = new ServicePacket(RequestType.CHAT_BLOCK_USER);
		servicePacket.put("requestId", requestId);
		// A null argument leaves its key out; note the group-invite key is written in snake case,
		// unlike the others.
		if (blockUser != null) {
			servicePacket.put("blockUser", blockUser);
		}
		if (blockGroupInvite != null) {
			servicePacket.put("block_group_invite", blockGroupInvite);
		}

		if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(servicePacket);
        }
	}
	
	public static void sendChatRevokeMessage(MilatroClient client, int requestId, String convId, JSONArray messageIds, int revoke) {
		ServicePacket servicePacket = new ServicePacket(RequestType.CHAT_REVOKE_MESSAGE);
		servicePacket.put("requestId", requestId);
		servicePacket.put("convId", convId);
		servicePacket.put("msgIds", messageIds);
		// The revoke argument is sent under the key "delete".
		servicePacket.put("delete", revoke);
		if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(servicePacket);
        }
	}

	public static void sendChatSetRole(MilatroClient client, int requestId, String convId, String userId, User.Role role) {
		ServicePacket servicePacket = new ServicePacket(RequestType.CHAT_SET_ROLE);
		servicePacket.put("requestId", requestId);
		servicePacket.put("convId", convId);
		servicePacket.put("userId", userId);
		// role.getValue() is called directly, so role must not be null.
		servicePacket.put("role", role.getValue());
		if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(servicePacket);
        }
	}

	public static void sendChatTransferResponse(MilatroClient client, int requestId, String convId, boolean accept) {
		ServicePacket servicePacket = new ServicePacket(RequestType.CHAT_TRANSFER_RESPONSE);
		servicePacket.put("requestId", requestId);
		servicePacket.put("convId", convId);
		servicePacket.put("answer", accept);
		if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(servicePacket);
        }
	}

	/**
	 * Returns "" for a null or blank path, and for a file that gives no thumbnail. For types other
	 * than VIDEO and PHOTO, no file is written but the path is still returned.
	 */
	public static String createThumbnail(String filePath, Message.Type fileType) {
		if (filePath == null || filePath.trim().length() == 0) return "";
		// The timestamp has one-second resolution, so two thumbnails made in the same second
		// beside the same source share a file name and the later write replaces the earlier file.
		String timeStampSaved = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String fileName = "thumbnail_" + timeStampSaved + ".jpeg";
		
		// get folder of current file
		String folder;
		int index = 0;
		// Scans back to the last '/'; "/sdcard/DCIM/clip.mp4" gives the folder
		// "/sdcard/DCIM/.Thumbnail". With no '/' the index stays 0 and the folder becomes
		// "/.Thumbnail".
		for(int i = filePath.length()-1; i>=0; i--){
			if(filePath.charAt(i)=='/'){
				index = i;
				break;
			}
		}
		folder = filePath.substring(0, index);
		folder += "/.Thumbnail";
		File file = new File(folder);
		if (!file.exists()) {
			// mkdir creates only this last level inside the source file's folder; its result is
			// not checked.
			file.mkdir();
		}

		file = new File(folder, fileName);
		if (fileType == Message.Type.VIDEO) {
			// MINI_KIND asks the platform for its mid-size video thumbnail; a null bitmap, for a
			// video it cannot read, makes the method return "".
			Bitmap bitmapThumbnailBmpGenerated = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
			if (bitmapThumbnailBmpGenerated == null) return "";
			FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(file);
                bitmapThumbnailBmpGenerated.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

            } catch (FileNotFoundException e) {
                // The exception is only printed, so the method still goes on to return the path of
                // the file it tried to write.
                e.printStackTrace();

            } finally {
                // The finally block closes the stream whether or not compress succeeded.
                try {
                    if (fOut != null) {
                        fOut.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
		} else if (fileType == Message.Type.PHOTO) {
			float ratio = getImageAspectRatio(filePath);
			int width = 96;
			int height = 96;
			// Fits the longer side to 96 px and keeps the ratio: 1.5 gives 96 by 64, 0.75 gives 72
			// by 96, and a square ratio of exactly 1 takes the else branch and gives 96 by 96.
			if (ratio > 1) {// w > h
				width = 96;
				height = (int) (width / ratio);
			} else {// h > w
				height = 96;
				width = (int) (height * ratio);
			}
			Bitmap sourceBmp = BitmapFactory.decodeFile(filePath);
			// extractThumbnail scales and center-crops to the requested size; since that size
			// follows the source ratio, only the rounding from the int casts is cropped.
			Bitmap thumbnailBmpGenerated = ThumbnailUtils.extractThumbnail(sourceBmp, width, height);
			if (thumbnailBmpGenerated == null) return "";
			FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(file);
                thumbnailBmpGenerated.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

            } catch (FileNotFoundException e) {
                e.printStackTrace();

            } finally {
                try {
                    if (fOut != null) {
                        fOut.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
		}
		return file.getAbsolutePath();
	}
	
	public static float getImageAspectRatio(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile reads only the image dimensions into options and
		// allocates no pixels, so this is cheap even for large photos.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int photoWidth = options.outWidth;
		int photoHeight = options.outHeight;
		// The float cast forces a fractional result; 1920 by 1080 gives about 1.778.
		return ((float) photoWidth) / photoHeight;
	}

	/********************************** Call Trace Log **************************************************/

	public static void sendCallTraceLog(Context context, String userToken, String callId, String deviceId, JSONArray stats) {
		try {
			final JSONObject statsObj = new JSONObject();
            statsObj.put("stats", stats);
            statsObj.put("callId", callId);
            statsObj.put("platform", 2);

			// Each stats element must be an object whose first key is a numeric timestamp; start
			// comes from the first element and end from the last, so [{"1000":…},{"5000":…}] gives
			// 1000 and 5000. An empty array makes getJSONObject(0) throw a JSONException, which is
			// caught, so nothing is posted.
			long statStartTime = Long.parseLong(stats.getJSONObject(0).keys().next());
			long statEndTime = Long.valueOf(stats.getJSONObject(stats.length()-1).keys().next());

			// The posted body wraps the stats object under "content" and repeats the call id
			// beside the device id at the top level.
			final JSONObject body = new JSONObject();
            body.put("content", statsObj);
            body.put("call_id", callId);
            body.put("device_id", deviceId);
			
			// A new Volley queue is created for every call, and stopped once its request is done.
			RequestQueue queue = Volley.newRequestQueue(context);
			queue.addRequestFinishedListener(finished -> queue.stop());
			// userToken goes into the request itself, and the success listener receives the
			// context, the call id and then the end and start times, in that order.
			JsonPostRequest jsObjRequest = new JsonPostRequest(Request.Method.POST, ServerConfig.getInstance().getCallTraceLogUrl(),
                    body, new CallTraceSuccessListener(context, callId, statEndTime, statStartTime),
                    new CallTraceErrorListener(), userToken);
			queue.add(jsObjRequest);
		} catch (JSONException e) {
            e.printStackTrace();
		}
	}
	
	public static SSLSocketFactory createTrustedSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
	    SSLContext context = SSLContext.getInstance("TLS");
		// Passing null key and trust managers makes the context use the platform's default ones,
		// so the factory checks certificates as the device normally does.
		context.init(null, null, new SecureRandom());
	    return context.getSocketFactory();
	}
}
