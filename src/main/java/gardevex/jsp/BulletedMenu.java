package gardevex.jsp;

import java.util.List;
import java.util.Vector;

/**
 * This class has some special functionality that is specific to adding bullets.
 */
public class BulletedMenu extends Menus {

	private List<String> _bulletImage=new Vector<>();
	private List<String> _expandedImage=new Vector<>();

	public BulletedMenu() {}


	/**
	 * Method to change the default bullet image for the all tiers.
	 */
	public void setBulletImage(String image) {
		_bulletImage.clear();
		setBulletImage(image, 0);
	}

	/**
	 * Method to set the bullet image for a tier.
	 */
	public void setBulletImage(String image, int tier) {
		while(_bulletImage.size()<tier) {
			_bulletImage.add("");
		}
		if(_bulletImage.size()==tier) {
			_bulletImage.add(image);
		}
		else {
			_bulletImage.set(tier,image);
		}
	}

	/**
	 * Method to change the expanded image for all tiers.
	 */
	public void setExpandedImage(String image) {
		_expandedImage.clear();
		setExpandedImage(image, 0);
	}

	/**
	 * Method to set the expanded image for a specified tier.
	 */
	public void setExpandedImage(String image, int tier) {
		while(_expandedImage.size()<tier) {
			_expandedImage.add("");
		}
		if(_expandedImage.size()==tier) {
			_expandedImage.add(image);
		}
		else {
			_expandedImage.set(tier,image);
		}
	}


	/**
	 * Returns the default bullet image.
	 */
	String getBulletImage() {
		return getBulletImage(0);
	}	

	/**
	 * Returns the bullet image for the specified tier, or the last one defined
	 * if the tier has none.
	 */
	String getBulletImage(int tier) {
		if(_bulletImage.size()==0) {
			return "";
		}
		if(_bulletImage.size()<=tier) {
			return _bulletImage.get(_bulletImage.size()-1);
		}
		return _bulletImage.get(tier);
	}	

	/**
	 * Returns the default expanded image. If none is defined, it will return the default bullet image.
	 */
	String getExpandedImage() {
		return getExpandedImage(0);
	}	

	/**
	 * Returns the current expanded image for the specified tier.
	 * If none is defined, the bullet image for the tier will be returned.
	 */
	String getExpandedImage(int tier) {
		if(_expandedImage.size()==0) {
			return getBulletImage(tier);
		}
		if(_expandedImage.size()<=tier) {
			return _expandedImage.get(_expandedImage.size()-1);
		}
		return _expandedImage.get(tier);
	}	


	String getItemBefore(int tier) {
		return "<tr>\n<td valign='top'><img src=\""+getBulletImage(tier)+"\" vspace='5'><br></td>\n<td valign='top'>"+super.getItemBefore(tier);
	}


	String getExpandedItemBefore(int tier) {
		return "<tr>\n<td valign='top'><img src=\""+getExpandedImage(tier)+"\" vspace='5'><br></td>\n<td valign='top'>"+super.getExpandedItemBefore(tier);
	}


	String getGroupBefore(int tier) {
		String retval=super.getGroupBefore(tier)+"<table cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\n";
		return (tier>0?"<tr>\n<td><img src=\"images/cp.gif\" width=\"1\" height=\"1\"><br></td>\n<td valign='top'>\n":"")+retval;
	}


	String getItemAfter(int tier) {
		return super.getItemAfter(tier)+"</td>\n</tr>\n";
	}


	String getExpandedItemAfter(int tier) {
		return super.getExpandedItemAfter(tier)+"</td>\n</tr>\n";
	}


	String getGroupAfter(int tier) {
		return "</table>\n"+super.getGroupAfter( tier)+(tier>0?"</td>\n</tr>\n":"");
	}
}
