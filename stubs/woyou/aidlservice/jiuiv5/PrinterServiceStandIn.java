/*
 * Stand-in for the printer service built into Sunmi terminals, which is the device's and no part of
 * this project. A run or test binds it in place of the device's service; it prints nothing and
 * keeps each request as a line of a receipt that can be read back.
 */
package woyou.aidlservice.jiuiv5;

import java.util.ArrayList;
import java.util.List;

/**
 * Never invokes the passed callback, unlike the device's service, which reports each request's
 * result through it.
 */
public class PrinterServiceStandIn extends IWoyouService.Stub {
    public final List<String> receipt = new ArrayList<>();

    @Override public void printerInit(ICallback callback) { receipt.add("init"); }

    @Override public void setAlignment(int alignment, ICallback callback) { receipt.add("align " + alignment); }

    @Override public void setFontSize(float fontSize, ICallback callback) { receipt.add("size " + fontSize); }

    @Override public void sendRAWData(byte[] data, ICallback callback) {
        StringBuilder hex = new StringBuilder("raw");
        for (byte b : data) hex.append(String.format(" %02x", b));
        receipt.add(hex.toString());
    }

    @Override public void printText(String text, ICallback callback) { receipt.add("text " + text); }

    @Override public void lineWrap(int n, ICallback callback) { receipt.add("wrap " + n); }

    @Override public void printQRCode(String data, int moduleSize, int errorLevel, ICallback callback) {
        receipt.add("qr " + data + " " + moduleSize + " " + errorLevel);
    }
}
