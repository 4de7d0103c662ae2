/*
 * Extends the speaker model with a set of role labels, so one person can appear once on a list
 * with every role they hold. The set starts empty and grows through addRole as rows for the same
 * person are merged. One comparator orders people by family name using the default locale's
 * collator. The other orders them by contact info id, which is the order a list must keep for a
 * binary search keyed on that id.
 */
package pl.bramevex.myconf.speakers.model;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

/**
 * Model of a person with the roles they hold, to display on searchable list
 */
public class PersonSearchModel extends SpeakerModel{
		
	/**
	 * Being a set, adding the same role twice keeps a single copy, and iteration order is not
	 * defined.
	 */
	HashSet<String> personRoles; 
	
			
	public PersonSearchModel(int contactInfoID, String name, String familyName, 
			String imageLocation, String email, String phone, String link) {
		super(contactInfoID, name,familyName, imageLocation, email, phone, link);
		personRoles = new HashSet<String>();
	}

	public PersonSearchModel(PersonSearchModel clone) {
		super(clone);		
		// A new set is built, so roles added to the copy do not appear in the original.
		personRoles = new HashSet<String>(clone.personRoles);
	}

	public void addRole(String personRole){
		personRoles.add(personRole);
	}

	public HashSet<String> getPersonRoles() {
		return personRoles;
	}

	public void setPersonRoles(HashSet<String> personRoles) {
		// Stores the given set itself, so later changes the caller makes to it show up here.
		this.personRoles = personRoles;
	}
	
	public static class CompPeopleFamilyname implements Comparator<PersonSearchModel> {
		private Collator c = Collator.getInstance(Locale.getDefault());
		@Override
		public int compare(PersonSearchModel lhs, PersonSearchModel rhs) {
			return c.compare(lhs.getFamilyName(), rhs.getFamilyName());
		}
	}
	
	public static class CompPeople implements Comparator<PersonSearchModel> {
    	@Override
    	public int compare(PersonSearchModel lhs, PersonSearchModel rhs) {
			
    		int lContactinfoId = lhs.getContactInfoID();
    		int rContactinfoId = rhs.getContactInfoID();
    		
			// Returns -1, 0 or 1 without subtracting the ids, which could overflow for ids far
			// apart; for example 3 vs 7 gives -1.
			return  (lContactinfoId==rContactinfoId)?0:((lContactinfoId<rContactinfoId)?-1:1);
    	}
	};
	
}
