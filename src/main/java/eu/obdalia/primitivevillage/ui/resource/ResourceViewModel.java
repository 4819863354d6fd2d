package eu.obdalia.primitivevillage.ui.resource;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import eu.obdalia.primitivevillage.data.Resource;
import eu.obdalia.primitivevillage.ui.ResourceAdapter;

public class ResourceViewModel extends ViewModel {

    /**
     * Only the resource is observable. The list type and expected change are plain fields that
     * update() reads when the observer fires.
     */
    private MutableLiveData<Resource> resource = new MutableLiveData<>();
    private ResourceAdapter.ListType listType;
    private Double expectedChange;

    public LiveData<Resource> getResource() {
        return resource;
    }

    public ResourceAdapter.ListType getListType() {
        return listType;
    }

    public Double getExpectedChange() {
        return expectedChange;
    }

    /**
     * Set which resource to view and from where (village inventory or user inventory)
     *
     * @param resource the resource to show
     * @param listType village inventory or user inventory
     * @param expectedChange the expected change, or null if none
     */
    public void setResourceAndList(Resource resource, ResourceAdapter.ListType listType,
                                   Double expectedChange) {
        this.listType = listType;
        // postValue delivers on a later main-thread pass, so both plain fields are already set
        // when observers run.
        this.resource.postValue(resource);
        this.expectedChange = expectedChange;
    }
}
