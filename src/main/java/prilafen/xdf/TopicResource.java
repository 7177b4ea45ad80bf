/*
 * Plain holder for one topic parsed from the topic list.
 */
package prilafen.xdf;

public class TopicResource {
	public String mNane;
	public String mDescrip;
	public String mId;
	public String mPicUrl;
}
