package unnamed;

import hk.org.brareto.onthego.model.RadioLiveXml;

/**
 * Fetches the stream list of one radio channel (live{channel}android.xml).
 */
public class ChannelStreamRequest extends LiveRequest<RadioLiveXml> {

  private final String channel;

  /** channel is the {channel} part of the list's URL, as StreamHelper.channelUrl gives it. */
  public ChannelStreamRequest(String channel) {
    super(RadioLiveXml.class);
    this.channel = channel;
  }

  @Override
  public RadioLiveXml loadDataFromNetwork() throws Exception {
    return getService().radioLive(channel);
  }
}
