// Stand-in for the WeChat OpenSDK: a shared message (title, description, thumbnail, media object).
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXMediaMessage {
    public interface IMediaObject {
        void serialize(Bundle bundle);

        void unserialize(Bundle bundle);
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    void toBundle(Bundle bundle) {
        bundle.putString("_wxobject_title", title);
        bundle.putString("_wxobject_description", description);
        bundle.putByteArray("_wxobject_thumbdata", thumbData);
        if (mediaObject != null) {
            bundle.putString("_wxobject_identifier", mediaObject.getClass().getName());
            mediaObject.serialize(bundle);
        }
    }

    static WXMediaMessage fromBundle(Bundle bundle) {
        WXMediaMessage message = new WXMediaMessage();
        message.title = bundle.getString("_wxobject_title");
        message.description = bundle.getString("_wxobject_description");
        message.thumbData = bundle.getByteArray("_wxobject_thumbdata");
        // Only webpage objects are restored here, and any other media type comes back with
        // mediaObject null. The SDK rebuilds other media types too.
        if (WXWebpageObject.class.getName().equals(bundle.getString("_wxobject_identifier"))) {
            message.mediaObject = new WXWebpageObject();
            message.mediaObject.unserialize(bundle);
        }
        return message;
    }
}
