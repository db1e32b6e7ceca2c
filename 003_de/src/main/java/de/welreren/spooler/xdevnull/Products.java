/*
 * Holds a list of Product entries that can render itself as a +PRODUCTS block, make a deep copy of
 * itself and search its product tree. findProduct walks depth first through nested products. It
 * skips entries that have expired or whose servers fail isServerOK, and pushes the products it
 * passes through onto a caller-supplied stack. When a match is found below a structure product,
 * that parent's test flag, expiry date and features are merged into aProduct as the recursion
 * returns.
 */
package de.welreren.spooler.xdevnull;

import java.util.ArrayList;
import java.util.Date;

public class Products extends ArrayList<Product>{
	public static final long serialVersionUID = 1L;
	
	public Products(){
	}
	/**
	 * An entry is considered only if it has no expiry or its expiry is not before now, and only if
	 * its servers pass isServerOK. A direct match is pushed onto aStack, aProduct is reset with
	 * init, and the loop stops at the first hit. Otherwise an entry with children is pushed and
	 * searched recursively.
	 */
	public boolean findProduct(Product aProduct,Products aStack, StringBuffer aID, StringBuffer aMajorVersion, StringBuffer aMinorVersion, StringBuffer aBuildVersion ){
		boolean found = false;
		for(int i=0;i<this.size();i++){
			Product prod = this.get(i); 
			if ( prod.getDateOfExpiryObj().equals(new Date(0)) || new Date().getTime()<=prod.getDateOfExpiryObj().getTime() ){
				if ( prod.servers.isServerOK() ){
					if ( prod.isMatch(aID, aMajorVersion, aMinorVersion, aBuildVersion) ){
						aStack.add(prod);
						aProduct.init();
						aProduct = prod.clone();
						found = true;
						break;
					}
					else if ( prod.products.size()>0){
						aStack.add(prod);
						if ( prod.products.findProduct(aProduct,aStack, aID, aMajorVersion, aMinorVersion, aBuildVersion) ){
							//Eigenschaften des Struktur produktes auf das Zielprodukt übertragen
							if ( prod.isTestInstallation() ){aProduct.setTestInstallation(true);}
							//Gültig bis ...
							if ( !prod.getDateOfExpiryObj().equals(new Date(0)) ){
								// Takes the earlier of the two dates; the parent's date is copied
								// in as yyyy-MM-dd text and parsed again.
								if ( !aProduct.getDateOfExpiryObj().equals(new Date(0)) ){
									//wenn Ziel-Product gültigkeit kleine, als Struktur-product, dann nichts ändern
									if ( aProduct.getDateOfExpiryObj().getTime()>prod.getDateOfExpiryObj().getTime() ){
										aProduct.setDateOfExpiry(new StringBuffer(prod.getDateOfExpiry()));
									}
								}
								else{
									// A target with no expiry of its own takes the parent's date
									// unchanged.
									aProduct.setDateOfExpiry(prod.getDateOfExpiry());
								}
							}
							//Features
							for (int j=0;j<prod.features.size();j++){
								// Merges features by name: a parent feature replaces the first
								// target feature with the same name, or is appended if none has
								// it. Each merged feature is a clone, so the target and the parent
								// share no feature objects.
								int pos = -1;
								for (int k=0;k<aProduct.features.size();k++){
									if ( aProduct.features.get(k).getName().equals(prod.features.get(j).getName()) ){
										pos = k;
										break;
									}
								}
								if ( pos==-1 ){
									aProduct.features.add(prod.features.get(j).clone());
								}
								else{
									aProduct.features.set(pos,prod.features.get(j).clone());
								}
							}
							//Es muss noch sichergestellt sein das das Ziel-Product und alle Components, die ein
							//Gültigkeitsdatum haben, sich gegenseitig einschränken, wobei das Product nicht druckbar
							//ist, wenn das Component nicht mehr gültig ist, weil das Component dann nicht mehr für`s drucken
							//gebraucht wird.
							if ( !aProduct.getDateOfExpiryObj().equals(new Date(0)) ){
								// Caps each component's expiry at the product's expiry. A
								// component whose date is later or unset gets the product's date.
								for (int l=0;l<aProduct.components.size();l++){
									if ( !aProduct.components.get(l).getDateOfExpiryObj().equals(new Date(0)) ){
										if ( aProduct.components.get(l).getDateOfExpiryObj().getTime()>aProduct.getDateOfExpiryObj().getTime() ){
											aProduct.components.get(l).setDateOfExpiry(new StringBuffer(aProduct.getDateOfExpiry()));
										}
									}
									else{
										aProduct.components.get(l).setDateOfExpiry(new StringBuffer(aProduct.getDateOfExpiry()));
									}
								}
							}
							found = true;
							break;
						}
						else{
							// Removes the entry pushed above when nothing was found below it, so
							// aStack keeps only the path through products whose subtree held a
							// match.
							if ( aStack.size()>0 ){
								aStack.remove(aStack.size()-1);
							}
						}
					}
				}
			}
		}
		return found;
	}
	/**
	 * An empty list yields an empty buffer with no +PRODUCTS/-PRODUCTS markers.
	 */
	public StringBuffer buildCheckString(){
		StringBuffer returnStringBuffer = new StringBuffer();
		if ( this.size()>0 ){
			returnStringBuffer.append("+PRODUCTS\n");
			for (int i=0;i<this.size();i++){
				returnStringBuffer.append(this.get(i).buildCheckString());
			}
			returnStringBuffer.append("-PRODUCTS\n");
		}
		return returnStringBuffer;
	}
	@Override
	public Products clone(){
		Products products = new Products();
		
		for (int i=0;i<this.size();i++){
			products.add(this.get(i).clone());
		}
		return products;
	}
}
