package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 推荐好友: the user picks friends from the device contacts (FriendSelectScreen, opened with the
 * left soft key), and the picked numbers are sent to the server, which recommends the software to
 * them. The server's answer is shown as a notice.
 *
 * Exchange (service kind 2, like the other account requests), sent once after a pick:
 *   request 1107: str phone (Config.phone), int n, then n x str number
 *   reply   1108: int status (0 = sent), str message (shown either way)
 * Strings are writeString/readString (writeUTF).
 */
public final class RecommendScreen extends BaseScreen {
    private String title = "推荐好友";
    private Vector friends = new Vector();
    private Vector lines = new Vector();

    public RecommendScreen(BaseScreen parent) {
        super(parent);
        okLabel = "选择好友";
        cancelLabel = "返回";
        allowKeyboard = false;
        pending = true;
        wrapText("把操盘手推荐给您的好友：按左软键从通讯录中选择好友，选好后在菜单中选择“进行推荐”。", lines);
    }

    /** Adds one picked number; FriendSelectScreen then clears pending and starts the request. */
    public final void addFriend(String number) {
        friends.addElement(number);
    }

    // 绘制内容
    protected final void drawContent(Graphics g) {
        drawTitle(g, title, titleIconWidth, lines);
    }

    // 处理按键事件
    protected final void handleKey(int keyCode) {
        if (keyCode == Config.keySoftLeft || keyCode == '*') {
            friends.removeAllElements();
            MainCanvas.instance.setScreen(new FriendSelectScreen(this));
        } else if (keyCode == Config.keySoftRight || keyCode == '#') {
            MainCanvas.instance.goBack();
        }
    }

    public final boolean loadState(DataInputStream dis, HttpWorker worker) {
        try {
            connecting = false;
            int status = dis.readInt();
            String message = Config.readString(dis);
            if (message.length() == 0) {
                message = status == 0 ? "推荐已发送。" : "推荐失败。";
            }
            friends.removeAllElements();
            pending = true;
            worker.stopped = true;
            MainCanvas.instance.setScreen(new MessageScreen(this, 101, message));
        } catch (Exception e) {
        }
        return true;
    }

    public final void saveState(DataOutputStream dos) {
        try {
            Config.writeString(dos, Config.phone);
            dos.writeInt(friends.size());
            for (int i = 0; i < friends.size(); ++i) {
                Config.writeString(dos, (String) friends.elementAt(i));
            }
            connecting = true;
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        } catch (Exception e) {
        }
    }

    public final int getRequestSize() {
        int size = Config.utfLength(Config.phone) + 4;
        for (int i = 0; i < friends.size(); ++i) {
            size += Config.utfLength((String) friends.elementAt(i));
        }
        return size;
    }

    public final short getCommand() {
        return (short) (pending ? 0 : 1107);
    }

    public final short getServiceKind() {
        return 2;
    }

    public final boolean isClosable() {
        return false;
    }
}
