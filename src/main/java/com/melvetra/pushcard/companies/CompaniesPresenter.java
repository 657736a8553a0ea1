/*
 * Declares the operations for loading pages of companies, one company's detail, favorites and
 * search results, and for changing a favorite or its notify flag. Views register through addView
 * and removeView and receive answers through the CompaniesView callbacks; FavoritesFragment
 * registers in onStart and unregisters in onStop.
 */
package com.melvetra.pushcard.companies;

import com.melvetra.pushcard.entities.Company;
import com.melvetra.pushcard.entities.CompanyDetail;
import com.melvetra.pushcard.entities.Result;

import java.util.List;

public interface CompaniesPresenter {

    /**
     * Pages are keyed by size and a cursor: FavoritesFragment passes null for the first page and
     * the companyId of the last listed company for each next one.
     */
    void loadCompanies(int pageSize, String lastId);

    void loadCompany(String companyId);

    void removeFavorite(String companyId);

    void addFavorite(String companyId);

    void setFavoriteNotify(String companyId, boolean vip);

    void loadFavorites(int pageSize, String lastId);

    void searchCompanies(String query, int pageSize, String lastId);

    void addView(CompaniesView view);

    void removeView(CompaniesView view);

    interface CompaniesView {

        void onCompaniesLoaded(Result<List<Company>> result, boolean initialLoading);

        void onItemLoaded(Result<CompanyDetail> result);

        void onFavoriteChanged(Result<Boolean> result);

        void onNoData();
    }
}
