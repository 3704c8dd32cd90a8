/*
 * Prints each listener call the feature makes, under a heading per step: the calls made while it
 * is built over a StandInCard, three writes through its setters, then one change written on the
 * card side, which reaches the feature as a card event instead of a setter call.
 */
import com.gv.card.service.behaviour.api.StandInUiMetadataProvider;
import com.gv.card.service.commons.message.RuntimeMessage;
import com.gv.card.service.densite.IFMXX.common.IFMXXConstants;
import com.gv.card.service.densite.IFMXX.service.IFMXXCardTopologyManagerFeature;
import com.gv.card.service.topology.api.card.GvNodeCardListener;
import com.gv.card.service.tracker.api.state.client.StandInCard;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Plays the host: creates the feature over a stand-in card, prints every listener call, makes a few
 * UI writes and one change of the card's own.
 */
public final class IFMXXExample {

	public static void main(String[] args) {
		// Without an appender, log4j 1.x warns that none could be found and drops log output; INFO
		// hides debug lines.
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);

		StandInCard card = new StandInCard();
		// Null is a valid return here because every listener method returns void.
		GvNodeCardListener listener = (GvNodeCardListener) Proxy.newProxyInstance(
				GvNodeCardListener.class.getClassLoader(), new Class<?>[] { GvNodeCardListener.class },
				(proxy, method, arguments) -> {
					System.out.println("  " + method.getName() + Arrays.toString(arguments));
					return null;
				});

		System.out.println("power-up:");
		IFMXXCardTopologyManagerFeature feature = new IFMXXCardTopologyManagerFeature(card::attach,
				new StandInUiMetadataProvider(), "IFMXX-1", listener);

		System.out.println("setStreamFormat(Video+Audio+Data):");
		feature.setStreamFormat("Video+Audio+Data");

		System.out.println("setRxStreamVideoFormat(12, 1080p 59.94 A):");
		// Input numbers start at 1, and the format is the UI label; the test shows the card
		// storing it as 1080p59.94 A.
		feature.setRxStreamVideoFormat(12, "1080p 59.94 A");

		System.out.println("setRtpPayloadTypeVideo(100):");
		feature.setRtpPayloadTypeVideo("100");

		System.out.println("card: tx video alarm on input 3:");
		RuntimeMessage alarm = new RuntimeMessage();
		// Index 2 is input 3's key, ALARM_TX_STREAM_VIDEO_STATUS_3.
		alarm.addParameter(IFMXXConstants.ALARM_TX_STREAM_VIDEO_STATUS[2].name(), "ALARM_ON");
		card.set(alarm);
	}
}
