/*
 * Holds ordered clustering input: a map from transaction id to a map of domain data type id to
 * occurrence count. The map is stored and returned by reference, so changes made through getData
 * are seen by every holder.
 */
package pt.ist.clustering.LDA;

import java.util.LinkedHashMap;

public final class LDA_Input{
	
	/**
	 * 
	 * @input LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>> inputData
	 * - ORDERED - MAP<{@link Integer} Transaction_ID, MAP<DomainDataTypeID,number_of_occurrences>>
	 */
	private LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>> data;	
	
	public LDA_Input(LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>> inputData){
		this.data = inputData;
	}
	
	public LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>> getData(){
		return this.data;
	}
}
