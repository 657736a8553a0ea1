package com.melvetra.pushcard.companies;

import com.melvetra.pushcard.entities.Company;
import com.melvetra.pushcard.entities.CompanyDetail;
import com.melvetra.pushcard.entities.Result;

import java.util.List;

/**
 * Loads company and favorite data for the views registered through addView. Paged loads take a
 * page size and the id of the last item already held, or null for the first page.
 */
public interface CompaniesPresenter {

    void loadCompanies(int pageSize, String lastId);

    void addFavorite(String companyId);

    void removeFavorite(String companyId);

    void loadCompany(String companyId);

    void setFavorite(String companyId, boolean favorite);

    void loadFavorites(int pageSize, String lastId);

    void loadCompanyDiscounts(String companyId, int pageSize, String lastId);

    void addView(CompaniesView view);

    void removeView(CompaniesView view);

    interface CompaniesView {

        void onCompaniesLoaded(Result<List<Company>> result, boolean refresh);

        void onItemLoaded(Result<CompanyDetail> result);

        void onFavoriteRemoved(Result<Boolean> result);

        void onNoData();
    }
}
