package gardevex.mail;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.mail.internet.InternetAddress;

/**
 * Collects statistics on a mass mailing.
 * @see MailServer#send(Iterator) */

public class MassMailingReport{
	private int _success;
	
	private List<Email> _emails;
	
	private Map<Email, Exception> _errors;
	
	private List<Exception> _iteratorErrors;
	
	private Iterator _untried;
	
	
	
	MassMailingReport(){
		_success = 0;
		_emails = new Vector<Email>();
		_errors = new Hashtable<Email, Exception>();
		_iteratorErrors = new Vector<Exception>();
		_untried = null;
	}
	
	
	
	void addError(Email email, Exception e){
		if (_errors.put(email, e) == null)
			_emails.add(email);
	}
	
	
	
	void addError(Exception e){
		_iteratorErrors.add(e);
	}
	
	
	
	void setIterator(Iterator it){
		_untried = it;
	}
	
	
	
	int getTotalErrors(){
		return getNumberOfErrorEmails() + getNumberOfIteratorErrors();
	}
	
	
	
	void incrementSent(){
		_success++;
	}
	
	
	
	public int getNumberSent(){
		return _success;
	}
	
	
	
	public int getNumberOfIteratorErrors(){
		return _iteratorErrors.size();
	}
	
	
	
	public Exception getIteratorError(int n){
		return _iteratorErrors.get(n);
	}
	
	
	
	public int getNumberOfErrorEmails(){
		return _emails.size();
	}
	
	
	
	public Email getErrorEmail(int n){
		return _emails.get(n);
	}
	
	
	
	public Exception getError(Email email){
		return _errors.get(email);
	}
	
	
	
/**
 * Returns the untried emails.  Iterating over these emails makes it possible
 * to recover from an error.  Generally, errorEmails will give you data on why
 * errors occurred.  Then you can use getUntriedEmails to run an additional
 * mass mailing (after these issues are corrected in your object model). */

	public Iterator getUntriedEmails(){
		return _untried;
	}
	
	
	
	public boolean hasUntriedEmails(){
		if (_untried == null)
			return false;
		else
			return _untried.hasNext();
	}
	
	
	
	public String getErrorsString(){
		StringBuffer report = new StringBuffer();
		for (int i = 0; i < getNumberOfErrorEmails(); i++){
			Email email = getErrorEmail(i);
			report.append("  ")
				.append(email.getTo(0).toString())
				.append(": ")
				.append(getError(email).toString())
				.append("\n");
		}
		return report.toString();
	}
	
	
	
	public String getIteratorErrorsString(){
		StringBuffer report = new StringBuffer();
		for (int i = 0; i < getNumberOfIteratorErrors(); i++)
			report.append("  ").append(getIteratorError(i).toString()).append("\n");
		return report.toString();
	}
	
	
	
/**
 * Builds a broad report of the outcome of the mass mailing.  The string
 * returned is only suitable to print to a console or text log.  A much more
 * specific breakdown of the mass mailing is available in the object model.
 * However, it's often useful to see this report. */

	public String toString(){
		StringBuffer report = new StringBuffer();
		report.append(getNumberSent()).append(" emails successfully sent").append("\n");
		
		if (getNumberOfErrorEmails() > 0){
			report
				.append("\n")
				.append("There were errors while sending one or more of your e-mails.  The following recipients had errors:")
				.append("\n");

			report.append(getErrorsString());
		}
		
		if (getNumberOfIteratorErrors() > 0){
			report
				.append("\n")
				.append("There were errors retrieving Email objects from your Iterator.  These errors should be corrected in your application as soon as possible.  ")
				.append("A stack trace has been printed to stdout for each Exception.  The exceptions were:\n");
			report.append(getIteratorErrorsString());
		}
		
		return report.toString();
	}
	
	
	
	public boolean addressHadError(String address){
		for (int i = 0; i < getNumberOfErrorEmails(); i++){
			//check TO addresses
			for (int j = 0; j < getErrorEmail(i).getNumberTo(); j++){
				InternetAddress inetAddr = (InternetAddress)getErrorEmail(i).getTo(j);
				if (inetAddr.getAddress().equalsIgnoreCase(address))
					return true;
			}
			
			//check CC addresses
			for (int j = 0; j < getErrorEmail(i).getNumberCc(); j++){
				InternetAddress inetAddr = (InternetAddress)getErrorEmail(i).getCc(j);
				if (inetAddr.getAddress().equalsIgnoreCase(address))
					return true;
			}
			
			//check BCC addresses
			for (int j = 0; j < getErrorEmail(i).getNumberBcc(); j++){
				InternetAddress inetAddr = (InternetAddress)getErrorEmail(i).getBcc(j);
				if (inetAddr.getAddress().equalsIgnoreCase(address))
					return true;
			}
		}
		return false;
	}
	
} //MassMailingReport
