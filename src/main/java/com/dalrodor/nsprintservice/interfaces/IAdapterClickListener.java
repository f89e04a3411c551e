package com.dalrodor.nsprintservice.interfaces;

/**
 * <b>IAdapterClickListener</b>
 * Esta interfaz se utiliza para los adaptadores de los recyclerview
 */
public interface IAdapterClickListener<T> {

    /**
     * Evento al hacer click en un item
     * @param data
     */
    void OnItemClickListener(T data);

}
